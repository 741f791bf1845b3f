/*
 * Dialog button handler that asks the login sheet's host activity to dismiss its alert dialog; it
 * does nothing once the sheet is detached or the host is finishing or destroyed.
 */
package app.sheets;

import android.content.DialogInterface;

import app.activity.BaseVpnActivity;

public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final LoginSheet owner;

    public CallbackClickListener(LoginSheet login) {
        this.owner = login;
    }

    @Override
    public final void onClick(DialogInterface _dialog, int which) {
        BaseVpnActivity host = this.owner.getHostActivity();

        if (host != null) {
            host.dismissAlertDialog();
        }
    }
}
