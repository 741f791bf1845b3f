/*
 * Wraps a ThreadPoolExecutor and exposes it as a plain ExecutorService, with each method except
 * close passing its arguments and result straight to the pool. State such as shutdown or
 * termination is never kept here; isShutdown, isTerminated and awaitTermination all read it from
 * the delegate. close hands this wrapper, not the pool, to ExecutorCompat.close, so any shutdown
 * it performs comes back in through the forwarding methods.
 */
package app.executor;

import compat.ExecutorCompat;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DelegatingExecutorService implements ExecutorService, AutoCloseable {

    public static volatile int threadCount;

    /**
     * The same pool the methods forward to; it is public, so code holding this field can change
     * the pool's state directly.
     */
    public final ThreadPoolExecutor executor;

    public DelegatingExecutorService(ThreadPoolExecutor delegate) {
        this.executor = delegate;
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    @Override
    public final void close() {
        // The wrapper itself is passed here, so ExecutorCompat only sees the ExecutorService
        // interface.
        ExecutorCompat.close(this);
    }

    @Override
    public final void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public final List invokeAll(Collection collection) throws InterruptedException {
        return executor.invokeAll(collection);
    }

    @Override
    public final Object invokeAny(Collection collection) throws InterruptedException, ExecutionException {
        return executor.invokeAny(collection);
    }

    @Override
    public final boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public final boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public final void shutdown() {
        executor.shutdown();
    }

    @Override
    public final List shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public final Future submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    @Override
    public final String toString() {
        return executor.toString();
    }

    @Override
    public final List invokeAll(Collection collection, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return executor.invokeAll(collection, timeout, timeUnit);
    }

    @Override
    public final Object invokeAny(Collection collection, long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return executor.invokeAny(collection, timeout, timeUnit);
    }

    @Override
    public final Future submit(Runnable runnable, Object obj) {
        return executor.submit(runnable, obj);
    }

    @Override
    public final Future submit(Callable callable) {
        return executor.submit(callable);
    }
}
