/*
 * Wraps a ProbeTask with a state counter so the pool permit is released once: done() releases it
 * when the task was cancelled while still queued, and run() releases it in its finally otherwise.
 * run() also sets started, which ProbeRunner reads after a timeout, and removes this task's
 * cleanup from the cleanup pool when finished.
 */
package app.probe;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probe future that returns its pool permit once, whether it ran or was cancelled while queued.
 */
public final class TrackedProbeTask extends FutureTask<ProbeResult> {
    public final ProbeExecutor owner;

    // 0 queued, 1 running, 2 finished
    public final AtomicInteger state = new AtomicInteger();

    public final app.tasks.TargetTask cleanup;

    public volatile boolean started;

    public TrackedProbeTask(ProbeExecutor owner, ProbeTask task, Runnable onCleanup) {
        super(task);
        this.owner = owner;
        cleanup = new app.tasks.TargetTask(15, this, onCleanup);
    }

    @Override
    public final void done() {
        if (isCancelled() && state.compareAndSet(0, 2)) {
            owner.probePool.remove(this);
            owner.permits.release();
        }
    }

    @Override
    public final void run() {
        if (!state.compareAndSet(0, 1)) {
            return;
        }
        try {
            started = true;
            super.run();
        } finally {
            state.set(2);
            owner.cleanupPool.remove(cleanup);
            owner.permits.release();
        }
    }
}
