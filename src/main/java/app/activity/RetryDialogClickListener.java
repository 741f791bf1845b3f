/*
 * Handles the positive button of the splash error dialog, closing that dialog before either
 * retrying the navigation or restarting the checks.
 */
package app.activity;

import android.content.DialogInterface;

import com.lanvonia.vpn.client.Activity.SplashActivity;

/**
 * "Yes" of the splash error dialog. With retry set the navigation is tried again; otherwise the
 * start-up checks run again from the version check.
 */
public final class RetryDialogClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public final boolean retry;
    public final int kind;

    public RetryDialogClickListener(SplashActivity activity, boolean retry, int kind) {
        this.activity = activity;
        this.retry = retry;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.dismissAlertDialog();
        if (retry) {
            activity.navigateToNext();
            return;
        }
        // currentStep goes back to 1 before updateVpnState so the rerun starts from the first
        // check; the stored vpnState is passed back in unchanged.
        activity.currentStep = 1;
        activity.updateVpnState(activity.vpnState);
    }
}
