/*
 * Wraps ObjectPool's release and acquire in one dedicated lock object so several threads can share
 * the pool; the null check in release runs before the lock is taken.
 */
package app.pool;

public final class SynchronizedPool extends ObjectPool {

    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public final boolean release(Object instance) {
        instance.getClass();
        synchronized (this.lock) {
            return super.release(instance);
        }
    }

    @Override
    public final Object acquire() {
        synchronized (this.lock) {
            Object instance = super.acquire();
            return instance;
        }
    }
}
