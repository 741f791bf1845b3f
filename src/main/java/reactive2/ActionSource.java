/*
 * Wraps a Completable so that an error consumer and a completion action run on its terminal
 * signals before they reach the subscriber; each subscription goes through a ForwardingSubscriber
 * in mode 0, which reads the callbacks from this object.
 */
package reactive2;

import functions.Action;
import functions.Consumer;
import reactive.Completable;
import reactive.CompletableObserver;

public final class ActionSource extends Completable {

    public final Completable source;
    public final Consumer onErrorAction;
    public final Action onCompleteAction;

    public ActionSource(Completable completable, Consumer onErrorAction, Action onCompleteAction) {
        this.source = completable;
        this.onErrorAction = onErrorAction;
        this.onCompleteAction = onCompleteAction;
    }

    @Override
    public final void subscribeActual(CompletableObserver observer) {
        ForwardingSubscriber forwarding = new ForwardingSubscriber(this, observer);
        this.source.subscribe(forwarding);
    }
}
