/*
 * Shows a screen while the kill switch is active, with one button that starts a new VPN connection
 * and one that turns the kill switch off. updateVpnState stores each state, turns both buttons off
 * during 4085, turns them back on for 4084 or 4081, and opens ConnectedActivity on 4082.
 * onKillSwitchChanged sends the user to SplashActivity once the kill switch is turned off, unless
 * a redirect has already begun or the state is 4085.
 */
package com.lanvonia.vpn.client.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Service.KillSwitchVpnService;

import app.core.AppHelpers;

import app.activity.BaseVpnActivity;

public class KillSwitchActivity extends BaseVpnActivity implements View.OnClickListener {
    public TextView disableKillSwitchButton;
    public ImageView disconnectIcon;
    /**
     * Set before each navigation, so that at most one of the two redirects in this class launches
     * an activity.
     */
    public boolean redirecting;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kill_switch);

        this.disconnectIcon = (ImageView) findViewById(R.id.btn_disconnect);
        this.disableKillSwitchButton = (TextView) findViewById(R.id.btn_disable_kill_switch);

        this.disconnectIcon.setOnClickListener(this);
        this.disableKillSwitchButton.setOnClickListener(this);
    }

    @Override
    public final void updateVpnState(int state) {
        // Stored in the inherited field so that onKillSwitchChanged can check for 4085.
        this.vpnState = state;

        if (state == 4085) {
            if (disconnectIcon != null) disconnectIcon.setEnabled(false);
            if (disableKillSwitchButton != null) disableKillSwitchButton.setEnabled(false);
            return;
        }

        // States other than 4082, 4084, 4085 and 4081 leave the buttons as they are.
        if (state == 4084 || state == 4081) {
            if (disconnectIcon != null) disconnectIcon.setEnabled(true);
            if (disableKillSwitchButton != null) disableKillSwitchButton.setEnabled(true);
        }

        if (state == 4082) {
            redirecting = true;
            Intent intent = new Intent(this, ConnectedActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public final void onKillSwitchChanged(boolean enabled) {
        if (!enabled && !redirecting && vpnState != 4085) {
            redirecting = true;
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == disconnectIcon) {
            startVpnConnection();
            return;
        }
        if (view == disableKillSwitchButton) {
            // Turned off to block repeated taps; it is turned on again only when updateVpnState
            // receives 4084 or 4081.
            view.setEnabled(false);
            AppHelpers.setKillSwitchEnabled(false);
            Intent intent = new Intent(this, KillSwitchVpnService.class);
            intent.setAction("ACTION_DISABLE");
            startService(intent);
        }
    }
}
