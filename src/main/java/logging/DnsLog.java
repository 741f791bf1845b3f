package logging;

import android.util.Log;

/**
 * The app's outlined state-check helpers: each throws, except logMessage, which only logs.
 */
public final class DnsLog {
    public static void raise(String message) {
        throw new IllegalStateException(message);
    }

    public static void trace(String message) {
        throw new IllegalStateException(message);
    }

    public static void logError(String message) {
        throw new IllegalStateException(message);
    }

    public static void logMissing(String message) {
        throw new NullPointerException(message);
    }

    public static void logMessage(String message) {
        Log.w("DnsLog", message);
    }
}
