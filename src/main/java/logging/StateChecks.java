/*
 * Static check helpers: raise and trace both throw an IllegalStateException with the message, so
 * the caller stops there. logError and logMissing write at error level and logMessage at warning
 * level, all under the tag DnsLog.
 */
package logging;

import android.util.Log;

/**
 * The app's outlined state checks: raise and trace throw; the log* helpers only log.
 */
public final class StateChecks {
    public static void raise(String message) {
        throw new IllegalStateException(message);
    }

    public static void trace(String message) {
        throw new IllegalStateException(message);
    }

    public static void logError(String message) {
        Log.e("DnsLog", message);
    }

    public static void logMissing(String message) {
        Log.e("DnsLog", message);
    }

    public static void logMessage(String message) {
        Log.w("DnsLog", message);
    }
}
