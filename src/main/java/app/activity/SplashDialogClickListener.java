/*
 * Handles the buttons of the splash update and error dialogs, choosing the action by kind. Every
 * button closes the dialog first. Update and Download open a link and then finish the activity,
 * Skip records the skip and moves start-up on to the login check, and both Exit buttons share the
 * default case with any unknown kind and finish the activity.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.App;

import app.core.AppHelpers;

/**
 * Buttons of the splash dialogs. 0 Update (the store page of this app), 1 Download (the update's
 * download link), 2 Exit of a forced update, 3 Skip, 4 Exit of the error dialog.
 */
public final class SplashDialogClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public final int kind;

    public SplashDialogClickListener(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.dismissAlertDialog();
        switch (kind) {
            case 0:
                open("market://details?id=" + activity.getPackageName());
                return;
            case 1:
                open(activity.updateInfo.downloadLink);
                return;
            case 3:
                // Counted per version, so the next start shows the dialog only when the count allows.
                AppHelpers.incrementSkipUpdateVersion(activity.updateInfo.version);
                // Step 4 is stored before checkLoginState so start-up carries on past the update
                // check.
                activity.currentStep = 4;
                activity.checkLoginState();
                return;
            default:
                activity.finish();
        }
    }

    public final void open(String link) {
        try {
            // The link opens in whatever app handles it, a store app for the market scheme or a
            // browser for a download URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            App.logKillSwitch("No app opens the update link: " + e);
        }
        // finish runs whether or not an app opened the link, so even a link nothing can open still
        // closes the splash.
        activity.finish();
    }
}
