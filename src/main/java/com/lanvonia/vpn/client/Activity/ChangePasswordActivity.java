package com.lanvonia.vpn.client.Activity;

import android.os.Bundle;

import com.lanvonia.vpn.client.R;
import f7.BaseActivity;

public class ChangePasswordActivity extends BaseActivity {
    /**
     * super.onCreate must run first; Android throws if an Activity skips it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
    }
}
