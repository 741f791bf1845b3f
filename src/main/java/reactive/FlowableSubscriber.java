/*
 * Subscriber callbacks for values, completion and errors, plus a StreamSubscription passed to
 * onSubscribe.
 */
package reactive;

import streams.StreamSubscription;

public interface FlowableSubscriber {
   void onComplete();

   void onError(Throwable error);

   void onNext(Object value);

   void onSubscribe(StreamSubscription subscription);
}
