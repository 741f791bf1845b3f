/*
 * A fixed-capacity, last-in-first-out pool of reusable objects held in an array, where size counts
 * the filled slots starting from index zero.
 */
package app.pool;

import logging.Logger;

import diagnostics.StateChecks;

public class ObjectPool implements CatalogCache {
    public int size;
    public final Object[] items;

    public ObjectPool(int maxSize) {
        // Non-positive sizes go to Logger.throwIllegalArgument; the throw null after it stops
        // construction should that call return.
        if (maxSize <= 0) {
            Logger.throwIllegalArgument("The max pool size must be > 0");
            throw null;
        }
        this.items = new Object[maxSize];
    }

    /**
     * Unlike release, this skips the null and duplicate checks and silently drops the item when
     * the pool is full.
     */
    public void addUnchecked(items.DisplayAsn item) {
        int i2 = this.size;
        Object[] objArr = this.items;
        if (i2 < objArr.length) {
            objArr[i2] = item;
            this.size = i2 + 1;
        }
    }

    public ObjectPool() {
        this(256);
    }

    @Override
    public boolean release(Object item) {
        // Calling getClass forces a NullPointerException for a null item before it can be stored.
        item.getClass();

        for (int i = 0; i < this.size; i++) {
            Object[] objArr = this.items;
            if (objArr[i] == item) {
                StateChecks.throwIllegalState("Already in the pool!");
                return false;
            }
        }

        int i2 = this.size;
        Object[] objArr2 = this.items;
        if (i2 < objArr2.length) {
            objArr2[i2] = item;
            this.size = i2 + 1;
            return true;
        }
        return false;
    }

    @Override
    public Object acquire() {
        int i = this.size;
        if (i > 0) {
            int i2 = i - 1;
            Object[] objArr = this.items;
            Object obj = objArr[i2];
            obj.getClass();
            // Clearing the slot drops the pool's reference, so the object handed out is not also
            // held by the pool.
            objArr[i2] = null;
            this.size--;
            return obj;
        }
        return null;
    }
}
