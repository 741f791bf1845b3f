/*
 * Two constructors fill amount and value to suit kind, but both fields stay public and writable
 * afterwards, so only kind says how to read them.
 */
package com.lanvonia.vpn.client.Api;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;


/**
 * A value with the number measured for it: {@link #kind} tells how {@link #amount} and {@link #value}
 * are used. Kind 0 holds resolved addresses with their TTL in nanoseconds, kind 1 a server id with
 * its ping.
 */
public final class MeasuredValue {
    /**
     * kind never changes after construction, so it alone decides how amount and value are read.
     */
    public final int kind;
    public long amount;
    public Object value;

    /**
     * The TTL is capped at 300 seconds and then stored as nanoseconds. For example, 3600 s stores
     * 300_000_000_000 and 60 s stores 60_000_000_000.
     */
    public MeasuredValue(ArrayList addresses, long ttlSeconds) {
        this.kind = 0;
        this.value = addresses;
        // A negative ttlSeconds is not clamped, so -1 stores -1_000_000_000 nanoseconds.
        long min = Math.min(300L, ttlSeconds);
        this.amount = TimeUnit.SECONDS.toNanos(min);
    }

    /**
     * The second argument is not stored.
     */
    public MeasuredValue(long ping, long unused, String serverId) {
        this.kind = 1;
        this.value = serverId;
        this.amount = ping;
    }
}
