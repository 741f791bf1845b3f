package com.lanvonia.vpn.client.Ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Root of a country row (item_country). */
public class ALinearLayout extends LinearLayout {
    public ALinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
