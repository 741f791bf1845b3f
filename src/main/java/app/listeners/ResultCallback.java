/*
 * Gives a yes-or-no answer on success, or the thrown error on failure.
 */
package app.listeners;

/** The answer of a purchase service call that reports a yes or no. */
public interface ResultCallback {
    void onResult(boolean result);

    void onError(Throwable error);
}
