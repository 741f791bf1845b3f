/*
 * A callback pair: onReady carries the yes or no answer, and onError carries the failure that kept
 * an answer from arriving.
 */
package purchase;

/** The answer to whether the purchase service takes purchases right now. */
public interface PurchaseReadyListener {
    void onReady(boolean ready);

    void onError(Throwable error);
}
