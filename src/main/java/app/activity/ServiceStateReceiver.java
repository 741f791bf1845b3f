/*
 * Forwards service broadcasts to the activity, reading a different extra depending on the kind
 * fixed at construction.
 */
package app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service broadcasts a BaseVpnActivity registers while resumed. Kind 0: a state of
 * GeneralVpnService (BROADCAST_STATE). Kind 1: whether KillSwitchVpnService runs
 * (BROADCAST_RUNNING).
 */
public final class ServiceStateReceiver extends BroadcastReceiver {
    public final BaseVpnActivity activity;
    public final int kind;

    public ServiceStateReceiver(BaseVpnActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                // A broadcast without a state reports nothing.
                int state = intent.getIntExtra("BROADCAST_STATE", -1);
                if (state != -1) activity.onVpnStateChanged(state);
                return;
            // Any kind other than 0 lands here; a broadcast without BROADCAST_RUNNING is taken as
            // the kill switch not running.
            default:
                activity.syncKillSwitch(intent.getBooleanExtra("BROADCAST_RUNNING", false));
        }
    }
}
