/*
 * Only a value holder: the kind and the activity, both final, with no behavior of its own.
 */
package app.version;

import android.app.Activity;

/**
 * Kind 26: the SplashActivity waiting for the version check; Dispatcher case 10 reports to it.
 */
public final class VersionCheckCallback {
    public final int kind;
    public final Activity activity;

    public VersionCheckCallback(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
