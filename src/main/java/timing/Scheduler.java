/*
 * Wraps one single-thread scheduled executor, so scheduled tasks never overlap, and offers the
 * elapsed-realtime clock for measuring delays.
 */
package timing;

import android.os.SystemClock;

import com.lanvonia.vpn.client.Api.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the internet-recovery checks one at a time on a daemon thread.
 */
public final class Scheduler {
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(3));

    /**
     * This is the time since boot including deep sleep, so changes to the wall clock do not affect
     * it.
     */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public final void schedule(Runnable task, long delayMillis) {
        try {
            // After shutdown, every scheduling attempt is rejected and swallowed below, so a
            // stopped scheduler stays quiet.
            executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Shut down by a stop that raced with this reschedule.
        }
    }

    /** Interrupts a running check; nothing runs afterwards. */
    public final void shutdown() {
        // shutdownNow also drops tasks that were queued but had not started.
        executor.shutdownNow();
    }
}
