/*
 * Carries the answer of a session removal from the API callback to the UI thread and acts on it
 * there. onSuccess or onFailure records the outcome in removed, then post schedules run on the
 * host activity; run reads removed, so the field must be set before posting. When the sheet has no
 * host activity, at post time or at run time, the answer is dropped.
 */
package actions;

import android.widget.Toast;

import com.lanvonia.vpn.client.Api.ApiCallback;

import app.activity.BaseVpnActivity;
import app.sheets.LoginSheet;

/**
 * Kind 11: the answer to removing a session from the login sheet's session list. Success closes
 * the list and logs in again with the typed credentials; failure says so.
 */
public final class SessionRemovalCallback implements ApiCallback, Runnable {
    public final int kind;
    public final Object target;
    /**
     * Written on the callback's thread before posting, and read later in run on the UI thread.
     */
    public boolean removed;

    public SessionRemovalCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess() {
        removed = true;
        post();
    }

    @Override
    public void onFailure() {
        removed = false;
        post();
    }

    private void post() {
        BaseVpnActivity host = ((LoginSheet) target).getHostActivity();
        if (host != null) {
            host.runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        LoginSheet sheet = (LoginSheet) target;
        BaseVpnActivity host = sheet.getHostActivity();
        if (host == null) {
            return;
        }
        if (!removed) {
            Toast.makeText(host, "Failed to remove session", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing the reference after dismissing keeps this null check meaningful for any later
        // answer, and the login retry starts with the list closed.
        if (sheet.sessionDialog != null) {
            sheet.sessionDialog.dismiss();
            sheet.sessionDialog = null;
        }
        sheet.attemptLogin();
    }
}
