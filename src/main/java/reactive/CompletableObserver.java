/*
 * Callbacks for a source that ends in completion or an error, plus a cancel handle given at
 * subscription.
 */
package reactive;

import disposal.Cancellable;

public interface CompletableObserver {
   void onComplete();

   void onError(Throwable error);

   void onSubscribe(Cancellable cancellable);
}
