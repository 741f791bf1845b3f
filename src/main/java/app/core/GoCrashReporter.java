/*
 * Logs Go core failures through App.logVpnService. recordRecoveredPanic formats a caught error
 * together with the stage it came from. collectPreviousFatal asks the system for the most recent
 * exit of this app and logs it when that exit was a native crash.
 */
package app.core;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import app.garderio.ErrorFormatter;

import com.lanvonia.vpn.client.App;

/**
 * Reports failures of the Go core. There is no crash service: recovered failures are logged, and
 * so is a native crash (a Go fatal error aborts the process) that ended the previous run.
 */
public abstract class GoCrashReporter {

    public static void recordRecoveredPanic(String stage, Throwable error) {
        App.logVpnService("Garderio recovered failure at " + stage + ": " + ErrorFormatter.describe(error));
    }

    public static void collectPreviousFatal(Context context) {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices log nothing.
        if (Build.VERSION.SDK_INT < 30) return;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        // A null package means this app, pid 0 means any of its processes, and a limit of 1 keeps
        // only the latest exit. Only the run just before this one is checked.
        for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(null, 0, 1)) {
            if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                App.logVpnService("Garderio previous run ended by a native crash: " + exit.getDescription());
            }
        }
    }
}
