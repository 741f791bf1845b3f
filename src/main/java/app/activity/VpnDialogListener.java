/*
 * Closes the dialog for every button; only kind 2 then starts the connection again, while kinds 0
 * and 1 just close.
 */
package app.activity;

import android.content.DialogInterface;

/**
 * Buttons of BaseVpnActivity's dialogs. 0: Cancel of the input dialog; 1: "ok" of the VPN
 * permission error; 2: "try reconnect", which starts the connection again.
 */
public final class VpnDialogListener implements DialogInterface.OnClickListener {
    public final BaseVpnActivity activity;
    public final int kind;

    public VpnDialogListener(BaseVpnActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.dismissAlertDialog();
        if (kind == 2) activity.startVpnConnection();
    }
}
