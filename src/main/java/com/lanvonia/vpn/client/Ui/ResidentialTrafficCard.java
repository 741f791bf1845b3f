package com.lanvonia.vpn.client.Ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.residential.TrafficGaugeView;

/**
 * The traffic card of the residential panel: a gauge of the share left, a title with the amount
 * left and a usage subtitle. ResidentialLocationsController fills all three.
 */
public final class ResidentialTrafficCard extends LinearLayout {
    public final TrafficGaugeView trafficIcon;
    public final TextView titleView;
    public final TextView subtitleView;
    public ObjectAnimator rotation;

    public ResidentialTrafficCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) dpToPx(14f);
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF1B2233);
        background.setCornerRadius(dpToPx(12f));
        setBackground(background);
        trafficIcon = new TrafficGaugeView(this, context);
        addView(trafficIcon, new LayoutParams((int) dpToPx(48f), (int) dpToPx(48f)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        LayoutParams textsParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textsParams.setMarginStart((int) dpToPx(14f));
        addView(texts, textsParams);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        texts.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        subtitleView.setTextColor(0xFFA9B4DC);
        texts.addView(subtitleView);
    }

    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** One turn of the given button (Check again) while a new check starts. */
    public void startRotation(View view) {
        stopRotation();
        rotation = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
        rotation.setDuration(700L);
        rotation.start();
    }

    public void stopRotation() {
        if (rotation != null) rotation.cancel();
        rotation = null;
    }
}
