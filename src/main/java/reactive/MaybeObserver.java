package reactive;

import disposal.Cancellable;

/**
 * Has no onComplete; a result arrives only through onSuccess or onError.
 */
public interface MaybeObserver {
   void onError(Throwable error);

   void onSubscribe(Cancellable cancellable);

   void onSuccess(Object value);
}
