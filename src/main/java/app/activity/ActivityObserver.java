/*
 * Runs one of two MainActivity refreshes when an observed manager calls it, the refresh chosen by
 * kind at construction.
 */
package app.activity;

import com.lanvonia.vpn.client.Activity.MainActivity;

/**
 * MainActivity's observers while resumed. Kind 1: new server data was saved (VpnSessionManager);
 * kind 0: the residential state changed (ResidentialManager).
 */
public final class ActivityObserver implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityObserver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only kind 1 refreshes the country dialog; every other kind, not just 0, takes the
        // residential path.
        if (kind == 1) {
            activity.refreshCountryDialog();
        } else if (activity.serverList != null && !activity.isFinishing()) {
            activity.updateSelectedCountry();
        }
    }
}
