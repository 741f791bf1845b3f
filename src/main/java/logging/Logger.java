/*
 * Static error helpers: e throws an IllegalArgumentException carrying the message, while error,
 * fail and report write to the Android error log under the tag Logger and then return normally.
 */
package logging;

import android.util.Log;

/**
 * The app's outlined error reports. e throws, as its call sites expect (the return null or throw
 * null after it is never reached); the others only log, and the statement after them decides.
 */
public final class Logger {
    public static void e(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void error(String message) {
        Log.e("Logger", message);
    }

    public static void fail(String message) {
        Log.e("Logger", message);
    }

    /**
     * The Throwable is passed to Log.e, so its stack trace is logged under the fixed text
     * unexpected.
     */
    public static void report(Throwable cause) {
        Log.e("Logger", "unexpected", cause);
    }
}
