/*
 * Applies kill-switch preference changes that KillSwitchVpnService sends as broadcasts aimed at
 * this receiver. One action turns the preference off and the other clears the primed flag; any
 * other action is ignored.
 */
package com.lanvonia.vpn.client.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvonia.vpn.client.App;
import app.core.AppHelpers;

public class KillSwitchStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        // DISABLE switches the whole preference off, while CLEAR_PRIME resets only the primed flag
        // and leaves the enabled setting alone.
        if ("com.lanvonia.vpn.client.action.KILL_SWITCH_DISABLE".equals(action)) {
            AppHelpers.setKillSwitchEnabled(false);
            App.logKillSwitch("Kill Switch preference disabled from watchdog process");
        } else if ("com.lanvonia.vpn.client.action.KILL_SWITCH_CLEAR_PRIME".equals(action)) {
            AppHelpers.setKillSwitchPrimed(false);
            App.logKillSwitch("Kill Switch prime cleared from watchdog process");
        }
    }
}
