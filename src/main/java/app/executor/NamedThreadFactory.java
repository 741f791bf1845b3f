/*
 * Creates WorkerThread instances named "glide-<name>-thread-<n>", numbering them from 0 in
 * creation order.
 */
package app.executor;

import worker.WorkerThread;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final String name;
    public final boolean daemon;
    public int threadNum;

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public synchronized Thread newThread(final Runnable r) {
        Thread result = new WorkerThread(this, r, "glide-" + name + "-thread-" + threadNum);

        // With name "disk" the first two threads are glide-disk-thread-0 and glide-disk-thread-1;
        // synchronized keeps two concurrent calls from sharing a number.
        threadNum += 1;

        return result;
    }
}
