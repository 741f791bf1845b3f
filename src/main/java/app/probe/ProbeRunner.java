/*
 * Runs one ProbeTask on the shared ProbeExecutor and waits for its result within a millisecond
 * budget. runProbe first waits up to the whole budget for a permit, then starts a fresh deadline
 * of the same length, submits a TrackedProbeTask and waits until that deadline. Queue rejection
 * and a task still queued at timeout both surface as ProbeCapacityException. A task left
 * unfinished is cancelled with interrupt and, if it had started, its cleanup is queued.
 */
package app.probe;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs server probes on the shared probe pool within a time budget.
 */
public abstract class ProbeRunner {
    public static final ProbeExecutor POOL = new ProbeExecutor();

    /**
     * A deadline 1.5 s ahead gives 1500, a passed deadline gives 0, and very distant ones are
     * capped at Integer.MAX_VALUE.
     */
    public static int remainingMillis(long deadlineNanos) {
        long remainingNanos = deadlineNanos - System.nanoTime();
        long remaining = remainingNanos / 1000000L;
        long clamped = Math.min(2147483647L, remaining);
        return (int) Math.max(0L, clamped);
    }

    public static Object runProbe(ProbeContext context, int budgetMs, Runnable onCleanup)
            throws ProbeCapacityException, InterruptedException, ExecutionException, TimeoutException {
        ProbeExecutor pool = POOL;
        if (budgetMs <= 0) {
            throw new TimeoutException("Server probe budget exhausted");
        }
        long budget = budgetMs;
        long budgetNanos = TimeUnit.MILLISECONDS.toNanos(budget);
        Semaphore permits = pool.permits;
        if (!permits.tryAcquire(budgetNanos, TimeUnit.NANOSECONDS)) {
            throw new ProbeCapacityException();
        }
        // The deadline counts from permit acquisition, so permit wait and run together can take up
        // to twice budgetMs.
        long startNanos = System.nanoTime();
        long endNanos =
                TimeUnit.MILLISECONDS.toNanos(budget) + startNanos;
        ProbeTask taskRef = new ProbeTask(context, endNanos);
        TrackedProbeTask trackedTask =
                new TrackedProbeTask(pool, taskRef, onCleanup);
        try {
            pool.probePool.execute(trackedTask);
        } catch (RejectedExecutionException e) {
            // The task never ran, so cancelling it lets done() return the permit.
            trackedTask.cancel(false);
            throw new ProbeCapacityException();
        }
        try {
            long remainingNanos = endNanos - System.nanoTime();
            if (remainingNanos <= 0L) {
                throw new TimeoutException("Server probe budget exhausted");
            }
            return trackedTask.get(remainingNanos, TimeUnit.NANOSECONDS);
        } catch (TimeoutException timeoutException) {
            // The task never left the queue within the budget.
            if (!trackedTask.started) {
                throw new ProbeCapacityException();
            }
            throw timeoutException;
        } finally {
            if (!trackedTask.isDone()) {
                trackedTask.cancel(true);
                pool.probePool.remove(trackedTask);
                if (trackedTask.state.get() == 1) {
                    try {
                        pool.cleanupPool.execute(trackedTask.cleanup);
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        }
    }
}
