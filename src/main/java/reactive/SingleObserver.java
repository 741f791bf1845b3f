package reactive;

import disposal.Cancellable;

/**
 * Has both onSuccess and onComplete, as MaybeObserver has.
 */
public interface SingleObserver {
   void onComplete();

   void onError(Throwable error);

   void onSubscribe(Cancellable cancellable);

   void onSuccess(Object value);
}
