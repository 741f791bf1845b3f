/*
 * Keeps diagnostic key/value pairs in a concurrent map. It also owns a single daemon thread on
 * which register and post run their tasks, strictly in submission order. register sets enabled
 * before it queues the initialiser.
 */
package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Diagnostics of the account checks (the account_* values), written one task at a time on its own
 * thread. Values are kept only once the main process has registered its initialiser.
 */
public abstract class AppCache {
    public static volatile boolean enabled;
    public static final Map<String, String> values = new ConcurrentHashMap<>();
    public static long accountStartedAt;
    public static int accountFailures;
    /**
     * With one thread, queued tasks never overlap. The thread is a daemon, so pending tasks never
     * keep the process alive.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-cache");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the main process's initialiser on the cache thread and starts keeping values.
     */
    public static void register(Runnable initializer) {
        // Set on the calling thread before the initialiser is queued, so enabled is visible as
        // soon as register returns.
        enabled = true;
        executor.execute(initializer);
    }

    public static void post(Runnable task) {
        executor.execute(task);
    }

    /**
     * Notes the latest event and when it happened.
     */
    public static void record(String event) {
        // These are two separate puts, so a reader can briefly see the new event paired with the
        // previous timestamp.
        values.put("last_event", event);
        values.put("last_event_at_ms", Long.toString(System.currentTimeMillis()));
    }
}
