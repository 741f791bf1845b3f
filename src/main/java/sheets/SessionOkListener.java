/*
 * Holds the LoginSheet; a click dismisses the sheet's current SessionDialog, if there is one, and
 * clears the reference to it.
 */
package sheets;

import android.content.DialogInterface;

import app.sheets.LoginSheet;
import dialogs.SessionDialog;

/**
 * OK of the "too many devices" alert: closes the login sheet's session list, so its rows stop
 * acting.
 */
public final class SessionOkListener implements DialogInterface.OnClickListener {
    public final LoginSheet sheet;

    public SessionOkListener(LoginSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SessionDialog sessionDialog = sheet.sessionDialog;
        if (sessionDialog != null) {
            sessionDialog.dismiss();
            // With the field cleared, a second click, or any later code that checks the field,
            // sees no open list rather than an already dismissed dialog.
            sheet.sessionDialog = null;
        }
    }
}
