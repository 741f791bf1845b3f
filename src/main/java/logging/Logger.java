package logging;

import android.util.Log;

/**
 * The app's outlined error reports: each call only logs; the statement after it at the call site
 * (return null, throw null) decides what follows.
 */
public final class Logger {
    public static void e(String message) {
        Log.e("Logger", message);
    }

    public static void error(String message) {
        Log.e("Logger", message);
    }

    public static void fail(String message) {
        Log.e("Logger", message);
    }

    public static void report(Throwable cause) {
        Log.e("Logger", "unexpected", cause);
    }
}
