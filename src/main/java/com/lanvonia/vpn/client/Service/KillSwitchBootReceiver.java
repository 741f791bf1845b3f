/*
 * Restores the kill switch after the device boots or the app is updated. When either broadcast
 * arrives and AppHelpers reports the kill switch active, it asks KillSwitchVpnService to start in
 * restore mode, but only if VPN consent is still granted. Failures are logged and never thrown.
 */
package com.lanvonia.vpn.client.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.lanvonia.vpn.client.App;
import compat.ServiceStarter;
import app.core.AppHelpers;

public class KillSwitchBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action;
        // A null intent is treated as an unknown action, so nothing is restored.
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        if (("android.intent.action.BOOT_COMPLETED".equals(action) ||
                "android.intent.action.MY_PACKAGE_REPLACED".equals(action)) &&
                AppHelpers.isKillSwitchActive()) {
            try {
                // prepare returns a consent intent when the user still has to approve the VPN, and
                // a receiver cannot show that dialog, so the restore is skipped.
                if (VpnService.prepare(context) != null) {
                    App.logKillSwitch("Kill Switch restore skipped: VPN permission is not granted");
                } else {
                    Intent serviceIntent = new Intent(context, KillSwitchVpnService.class);
                    serviceIntent.setAction("ACTION_START");
                    // EXTRA_RESTORE lets the service's ACTION_START branch accept the start even
                    // when its own mode is off, as long as the kill switch is active.
                    serviceIntent.putExtra("EXTRA_RESTORE", true);
                    // From API 26 a background app must use a foreground start, and the service
                    // must then call startForeground soon after it starts.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceStarter.startForegroundService(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                    App.logKillSwitch("Kill Switch restore requested after " + action);
                }
            } catch (Throwable th) {
                App.logKillSwitch("Unable to restore Kill Switch after " + action + ": " + th);
            }
        }
    }
}
