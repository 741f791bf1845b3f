package reactive;

import disposal.Cancellable;

/**
 * A result arrives through onSuccess, onComplete for no value, or onError.
 */
public interface MaybeObserver {
   void onComplete();

   void onError(Throwable error);

   void onSubscribe(Cancellable cancellable);

   void onSuccess(Object value);
}
