/*
 * Owns the shared worker pools and the permit semaphore that gate server probes. The probe pool
 * has 8 threads and an 8-slot queue, the cleanup pool 2 threads and an 8-slot queue, and the
 * semaphore 8 permits; ProbeRunner takes a permit before submitting and TrackedProbeTask returns
 * it. close shuts both pools down.
 */
package app.probe;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Owns fixed probe and cleanup worker pools used by server probing.
 */
public final class ProbeExecutor implements AutoCloseable {
    public final ThreadPoolExecutor probePool;

    public final ThreadPoolExecutor cleanupPool;

    public final Semaphore permits;

    public ProbeExecutor() {
        // Fair, so callers waiting in ProbeRunner get permits in arrival order.
        permits = new Semaphore(8, true);
        probePool =
                new ThreadPoolExecutor(
                        8,
                        8,
                        0L,
                        TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(8),
                        threadFactory("server-probe"));
        cleanupPool =
                new ThreadPoolExecutor(
                        2,
                        2,
                        0L,
                        TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(8),
                        threadFactory("server-probe-cleanup"));
    }

    /** Threads carry the pool's name; daemons, so an idle pool never keeps the process alive. */
    public static ThreadFactory threadFactory(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Stops probe workers and cancels unfinished queued work. */
    @Override
    public final void close() {
        // Queued probes that never started are cancelled; TrackedProbeTask.done then returns their
        // permits and anyone waiting on them sees the cancellation.
        List<Runnable> pending = probePool.shutdownNow();
        int pendingSize = pending.size();
        for (int i = 0; i < pendingSize; ++i) {
            Runnable item = pending.get(i);
            ((FutureTask) item).cancel(false);
        }
        cleanupPool.shutdownNow();
    }
}
