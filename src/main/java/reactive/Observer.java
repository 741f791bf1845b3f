/*
 * Receives values through onNext, along with completion, error and a Cancellable handle.
 */
package reactive;

import disposal.Cancellable;

public interface Observer {
   void onComplete();

   void onError(Throwable error);

   void onNext(Object value);

   void onSubscribe(Cancellable cancellable);
}
