/*
 * One observer class with three modes chosen by kind. Mode 0 serves ActionSource and runs its
 * completion action or error consumer before forwarding. Mode 1 maps a Maybe's success value
 * through a Function. Any other kind runs a PeekingMaybe's success or error consumer. In every
 * mode the object passes itself downstream as the disposable, and upstream holds the source's
 * disposable, which the DISPOSED marker replaces once a terminal signal has been emitted.
 */
package reactive2;

import app.core.CredentialStore;

import app.garderio.ErrorFormatter;

import disposables.Disposable;

import functions.Function;

import helpers.DisposableHelper;

import internal.InternalHelpers;

import io.reactivex.exceptions.CompositeException;

import maybe.PeekingMaybe;

import reactive.CompletableObserver;
import reactive.MaybeObserver;

public final class ForwardingSubscriber implements CompletableObserver, Disposable, MaybeObserver {

    /**
     * 0 for the ActionSource bridge, 1 for mapping, any other value for peeking; each switch below
     * branches on it.
     */
    public final int kind;

    public final Object downstream;
    /**
     * Holds the ActionSource, the mapping Function or the PeekingMaybe, depending on kind; the
     * methods cast it to match.
     */
    public final Object mapper;
    public Disposable upstream;

    /**
     * The caller picks the mode here, so the object passed in must match it: a Function for kind
     * 1, a PeekingMaybe for other values other than 0.
     */
    public ForwardingSubscriber(MaybeObserver maybeObserver, Object obj, int kind) {
        this.kind = kind;
        this.downstream = maybeObserver;
        this.mapper = obj;
    }

    public ForwardingSubscriber(ActionSource actionSource, CompletableObserver completableObserver) {
        this.kind = 0;
        this.mapper = actionSource;
        this.downstream = completableObserver;
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        switch (this.kind) {
            case 0:
                CompletableObserver completableObserver = (CompletableObserver) this.downstream;
                // The validate check guards against a second onSubscribe once upstream is already
                // set; only the first disposable is stored and forwarded.
                if (DisposableHelper.validate(this.upstream, disposable)) {
                    this.upstream = disposable;
                    completableObserver.onSubscribe(this);
                    return;
                }
                return;
            case 1:
                if (DisposableHelper.validate(this.upstream, disposable)) {
                    this.upstream = disposable;
                    ((MaybeObserver) this.downstream).onSubscribe(this);
                    return;
                }
                return;
            default:
                MaybeObserver maybeObserver = (MaybeObserver) this.downstream;
                if (DisposableHelper.validate(this.upstream, disposable)) {
                    this.upstream = disposable;
                    maybeObserver.onSubscribe(this);
                    return;
                }
                return;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 1:
                MaybeObserver maybeObserver = (MaybeObserver) this.downstream;
                Object apply;
                try {
                    // The null check sits inside the try, so anything it throws reaches downstream
                    // through onError, the same way as a mapper failure.
                    apply = ((Function) this.mapper).apply(obj);
                    InternalHelpers.requireNonNull(apply, "The mapper returned a null item");
                } catch (Throwable th) {
                    CredentialStore.rethrowFatal(th);
                    maybeObserver.onError(th);
                    return;
                }
                maybeObserver.onSuccess(apply);
                return;
            default:
                // A DISPOSED upstream means this peek has already terminated or been disposed, so
                // a late success is dropped.
                if (this.upstream != DisposableHelper.DISPOSED) {
                    try {
                        PeekingMaybe peek = (PeekingMaybe) this.mapper;
                        // A throwing success consumer turns the success into an error, which
                        // emitError delivers.
                        peek.onSuccessConsumer.accept(obj);
                    } catch (Throwable th2) {
                        CredentialStore.rethrowFatal(th2);
                        emitError(th2);
                        return;
                    }
                    // Marking DISPOSED before emitting makes any later complete or error signal
                    // take the report path rather than reach downstream a second time.
                    this.upstream = DisposableHelper.DISPOSED;
                    ((MaybeObserver) this.downstream).onSuccess(obj);
                }
                return;
        }
    }

    @Override
    public final void dispose() {
        // Mode 0 only forwards the dispose; mode 1 reads the disposable and stores the marker
        // before disposing; the peek mode disposes first and then stores the marker.
        switch (this.kind) {
            case 0:
                this.upstream.dispose();
                return;
            case 1:
                Disposable disposable = this.upstream;
                this.upstream = DisposableHelper.DISPOSED;
                disposable.dispose();
                return;
            default:
                this.upstream.dispose();
                this.upstream = DisposableHelper.DISPOSED;
                return;
        }
    }

    /**
     * Runs the peek's error consumer and then fails downstream. If the consumer itself throws,
     * both throwables are delivered together in a CompositeException.
     */
    public void emitError(Throwable th) {
        try {
            PeekingMaybe peek = (PeekingMaybe) this.mapper;
            peek.onErrorConsumer.accept(th);
        } catch (Throwable secondary) {
            CredentialStore.rethrowFatal(secondary);
            th = new CompositeException(th, secondary);
        }
        this.upstream = DisposableHelper.DISPOSED;
        ((MaybeObserver) this.downstream).onError(th);
    }

    @Override
    public final void onComplete() {
        switch (this.kind) {
            case 0:
                CompletableObserver completableObserver = (CompletableObserver) this.downstream;
                ActionSource actionSource = (ActionSource) this.mapper;
                // The completion action runs before downstream sees anything, so a throwing action
                // changes the outcome: downstream gets onError instead of onComplete.
                if (this.upstream != DisposableHelper.DISPOSED) {
                    try {
                        actionSource.onCompleteAction.run();
                    } catch (Throwable th) {
                        CredentialStore.rethrowFatal(th);
                        completableObserver.onError(th);
                        return;
                    }
                    completableObserver.onComplete();
                    return;
                }
                return;
            case 1:
                ((MaybeObserver) this.downstream).onComplete();
                return;
            default:
                // Marking DISPOSED before forwarding makes completion happen at most once in peek
                // mode.
                if (this.upstream != DisposableHelper.DISPOSED) {
                    this.upstream = DisposableHelper.DISPOSED;
                    ((MaybeObserver) this.downstream).onComplete();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onError(Throwable th) {
        switch (this.kind) {
            case 0:
                CompletableObserver completableObserver = (CompletableObserver) this.downstream;
                ActionSource actionSource = (ActionSource) this.mapper;
                // Once upstream holds DISPOSED, the error is not forwarded but is passed to
                // ErrorFormatter.report.
                if (this.upstream == DisposableHelper.DISPOSED) {
                    ErrorFormatter.report(th);
                    return;
                }
                // The error consumer runs first; if it throws too, downstream receives a
                // CompositeException of the original and the secondary error.
                try {
                    actionSource.onErrorAction.accept(th);
                } catch (Throwable secondary) {
                    CredentialStore.rethrowFatal(secondary);
                    th = new CompositeException(th, secondary);
                }
                completableObserver.onError(th);
                return;
            case 1:
                ((MaybeObserver) this.downstream).onError(th);
                return;
            default:
                // An error after termination or disposal is reported instead of forwarded;
                // otherwise emitError runs the peek's error consumer first.
                if (this.upstream == DisposableHelper.DISPOSED) {
                    ErrorFormatter.report(th);
                    return;
                } else {
                    emitError(th);
                    return;
                }
        }
    }
}
