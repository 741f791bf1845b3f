package app.concurrent;

import com.google.android.gms.internal.measurement.a5_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.DnsLookupTask;

public final class AppExecutors extends a5_2 {
    public static volatile AppExecutors instance;
    // Kind 1 holds a plain lock object; kind 0 holds a kind-1 instance as its delegate.
    public final Object lock;
    // Kind 1's disk IO pool of four threads.
    public ExecutorService diskIO;

    /**
     * Double-checked locking. instance is volatile, so a thread that reads it as non-null also
     * sees a fully constructed object; the second null test inside the lock stops two threads from
     * both creating one.
     */
    public static AppExecutors getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (AppExecutors.class) {
            if (instance == null) {
                instance = new AppExecutors(0);
            }
            return instance;
        }
    }

    public AppExecutors(int kind) {
        super();
        if (kind == 1) {
            this.lock = new Object();
            this.diskIO = Executors.newFixedThreadPool(4, new DnsLookupTask());
        } else {
            // The nested instance is built with kind 1, so this recursion goes exactly one level
            // deep.
            this.lock = new AppExecutors(1);
        }
    }
}
