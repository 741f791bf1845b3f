/*
 * Subscribes to an array of Completables strictly one after another and completes downstream after
 * the last one, or fails downstream on the first error. The caller hands the arbiter to the
 * observer and then calls drain, and each source's completion calls drain again to move on to the
 * next source.
 */
package reactive2;

import java.util.concurrent.atomic.AtomicInteger;

import disposables.Disposable;
import disposables.ReferenceDisposable;
import helpers.DisposableHelper;
import reactive.Completable;
import reactive.CompletableObserver;

/**
 * The inherited integer counts pending drain requests, so only one caller at a time runs the
 * subscription loop and the other callers just add to the count.
 */
public final class ConcatArraySubscriber extends AtomicInteger implements CompletableObserver {

    public final CompletableObserver downstream;
    public final Completable[] sources;
    public final ReferenceDisposable arbiter;
    public int index;

    public ConcatArraySubscriber(CompletableObserver downstream, Completable[] sources) {
        this.downstream = downstream;
        this.sources = sources;
        this.arbiter = new ReferenceDisposable(1);
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        ReferenceDisposable arbiter = this.arbiter;
        // Replacing the arbiter's content with each new source's disposable means that disposing
        // the arbiter cancels whichever source is currently running.
        DisposableHelper.replace(arbiter, disposable);
    }

    @Override
    public final void onError(Throwable error) {
        // An error ends the sequence: it goes straight downstream and no later source is
        // subscribed.
        this.downstream.onError(error);
    }

    @Override
    public final void onComplete() {
        drain();
    }

    public final void drain() {
        ReferenceDisposable arbiter = this.arbiter;
        if (arbiter.isDisposed()) {
            return;
        }
        // Trace for sources A and B that both complete synchronously: the count goes 0 to 1 and A
        // is subscribed; A's completion calls drain, which only raises the count to 2; the
        // decrement leaves 1, so the loop subscribes B; B does the same; then position 2 equals
        // the length and downstream completes. Completions never recurse.
        if (getAndIncrement() == 0) {
            do {
                if (arbiter.isDisposed()) {
                    return;
                }
                int position = this.index;
                this.index = position + 1;
                Completable[] current = this.sources;
                // An empty array reaches this check on the first pass and completes at once.
                if (position == current.length) {
                    this.downstream.onComplete();
                    return;
                }
                Completable source = current[position];
                source.subscribe(this);
            } while (decrementAndGet() != 0);
        }
    }
}
