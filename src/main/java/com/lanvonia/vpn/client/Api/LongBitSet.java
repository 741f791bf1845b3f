package com.lanvonia.vpn.client.Api;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;


/**
 * Multi-purpose holder: {@link #kind} tells how {@link #bits} and {@link #next} are used.
 * Kind 6 is a chained 64-bit set, kind 0 holds resolved addresses with their TTL in nanoseconds.
 */
public final class LongBitSet {
    /**
     * kind never changes after construction, so it alone decides how bits and next are read.
     */
    public final int kind;
    public long bits;
    public Object next;

    /**
     * The TTL is capped at 300 seconds and then stored as nanoseconds. For example, 3600 s stores
     * 300_000_000_000 and 60 s stores 60_000_000_000.
     */
    public LongBitSet(ArrayList next, long ttlSeconds) {
        this.kind = 0;
        this.next = next;
        long min = Math.min(300L, ttlSeconds);
        this.bits = TimeUnit.SECONDS.toNanos(min);
    }

    public LongBitSet(long bits, long unused, String next) {
        this.kind = 1;
        this.next = next;
        this.bits = bits;
    }
}
