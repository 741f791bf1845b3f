/*
 * Forwards a back-key press on the login sheet's dialog to the host activity's back handling
 * instead of letting the dialog treat it alone.
 */
package app.sheets;

import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final LoginSheet owner;

    public BackKeyListener(LoginSheet login) {
        this.owner = login;
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentActivity host = this.owner.getActivity();
            if (host != null && !host.isFinishing()) {
                host.onBackPressed();

                return true;
            }
            // Returning false lets the dialog handle the key itself when there is no live host.
            return false;
        }
        return false;
    }
}
