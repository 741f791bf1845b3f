/*
 * Subscribes to an ActionSource in one of two modes chosen by the constructor: the overload taking
 * a ConstructorTag picks mode 1, the plain one picks mode 0.
 */
package reactive2;

import app.dispatch2.Dispatcher;
import disposables.ReferenceDisposable;
import observers.ClockSource;
import reactive.Completable;
import reactive.CompletableObserver;
import tags.ConstructorTag;

public final class DispatchingSource extends Completable {

    public final int kind;

    public final ActionSource source;

    public DispatchingSource(ActionSource actionSource, ConstructorTag tag) {
        this.kind = 1;
        this.source = actionSource;
    }

    public DispatchingSource(ActionSource actionSource) {
        this.kind = 0;
        this.source = actionSource;
    }

    @Override
    public final void subscribeActual(CompletableObserver observer) {
        switch (this.kind) {
            case 0:
                // Mode 0 hands the observer and this source to a Dispatcher with a fixed code and
                // subscribes that Dispatcher upstream.
                Dispatcher subscriber = new Dispatcher(26, this, observer);
                this.source.subscribe(subscriber);
                return;
            default:
                // In mode 1 the observer gets the arbiter before the upstream subscription starts,
                // so it can cancel before any ClockSource signal.
                ReferenceDisposable arbiter = new ReferenceDisposable(1);
                observer.onSubscribe(arbiter);
                ClockSource onSubscribe = new ClockSource(this, observer, arbiter);
                this.source.subscribe(onSubscribe);
                return;
        }
    }
}
