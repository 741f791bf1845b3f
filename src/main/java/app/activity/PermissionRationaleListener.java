/*
 * Handles the positive button of the location permission notice in one of two ways fixed at
 * construction. While the system can still show its prompt the activity requests the permission
 * again; otherwise this app's details page in system settings is opened so the user can grant it
 * there.
 */
package app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanvonia.vpn.client.Activity.MainActivity;

/**
 * "ok" of the location permission notice: asks again, or opens the app's settings when the system
 * no longer asks.
 */
public final class PermissionRationaleListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean permanentlyDenied;
    public final int kind;

    public PermissionRationaleListener(MainActivity activity, boolean permanentlyDenied, int kind) {
        this.activity = activity;
        this.permanentlyDenied = permanentlyDenied;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!permanentlyDenied) {
            activity.requestLocationPermission();
            return;
        }
        // The package URI names this app, so settings opens this app's own details page rather
        // than a list of apps.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
