/*
 * Builds a Completable from one of three source types chosen by kind: an array of Completables run
 * in order, an Action, or an ApiListener call. In all three the observer gets its disposable
 * before any work starts, so it can cancel early.
 */
package reactive2;

import app.core.CredentialStore;

import app.messaging.ApiListener;

import disposables.ReferenceDisposable;
import functions.Action;
import internal.InternalHelpers;
import reactive.Completable;
import reactive.CompletableObserver;

public final class SourceDispatcher extends Completable {

    public final int kind;

    public final Object source;

    public SourceDispatcher(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final void subscribeActual(CompletableObserver observer) {
        switch (this.kind) {
            case 0:
                // The arbiter is handed over before drain starts, so disposing it from the
                // observer stops the loop between sources.
                ConcatArraySubscriber subscriber = new ConcatArraySubscriber(observer, (Completable[]) this.source);
                observer.onSubscribe(subscriber.arbiter);
                subscriber.drain();
                return;
            case 1:
                // The guard is given to the observer before the action runs, so a dispose during
                // the run suppresses the terminal signal.
                ReferenceDisposable guard_runAction = new ReferenceDisposable(InternalHelpers.NO_OP);
                observer.onSubscribe(guard_runAction);
                try {
                    ((Action) this.source).run();
                } catch (Throwable throwable) {
                    CredentialStore.rethrowFatal(throwable);
                    // If the observer disposed the guard while the action ran, a failure is
                    // dropped rather than delivered.
                    if (!guard_runAction.isDisposed()) {
                        observer.onError(throwable);
                        return;
                    }
                    return;
                }
                // The completion signal likewise goes out only while the guard is still live.
                if (!guard_runAction.isDisposed()) {
                    observer.onComplete();
                    return;
                }
                return;
            default:
                // Same pattern as the Action case, but the work is ApiListener.call(); the result
                // is discarded and only success or failure reaches the observer.
                ReferenceDisposable guard_call = new ReferenceDisposable(InternalHelpers.NO_OP);
                observer.onSubscribe(guard_call);
                try {
                    ((ApiListener) this.source).call();
                } catch (Throwable throwable) {
                    CredentialStore.rethrowFatal(throwable);
                    if (!guard_call.isDisposed()) {
                        observer.onError(throwable);
                        return;
                    }
                    return;
                }
                if (!guard_call.isDisposed()) {
                    observer.onComplete();
                    return;
                }
                return;
        }
    }
}
