/*
 * A Completable that completes at once on every subscription, first handing the observer a no-op
 * disposable; EMPTY is a shared instance.
 */
package reactive2;

import helpers.EmptyDisposable;
import reactive.Completable;
import reactive.CompletableObserver;

public final class EmptySource extends Completable {

    public static final EmptySource EMPTY = new EmptySource();

    @Override
    public final void subscribeActual(CompletableObserver observer) {
        observer.onSubscribe(EmptyDisposable.INSTANCE);
        observer.onComplete();
    }
}
