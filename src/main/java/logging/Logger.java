package logging;

/**
 * The app's outlined throw helpers for argument checks: each call throws, so the statement after
 * it at the call site is never reached.
 */
public final class Logger {
    public static void e(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void error(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void report(Throwable cause) {
        throw new IllegalStateException(cause);
    }
}
