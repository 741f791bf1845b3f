/*
 * Posts refreshTask on the main handler of the VpnSessionManager behind host once a stored
 * deadline arrives, and only while the pending set holds entries. The deadline and the last seen
 * session generation are public fields. Callers such as the login callback write them before
 * calling scheduleRefresh, which then waits only for the time that remains.
 */
package com.lanvonia.vpn.client.Api;

import android.os.SystemClock;

import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;

import java.util.HashSet;

public final class DelayedRefresh {
    public final ClockSource realtimeClock;
    public final ClockSource counterSource;
    public final MultiDispatcher host;
    public final app.tasks.PayloadTask retryAction;
    public final long delayMillis;
    public final HashSet pending = new HashSet<>();
    public final app.tasks.PayloadTask refreshTask = new app.tasks.PayloadTask(9, this);
    public long lastCounter = Long.MIN_VALUE;
    public long deadline;

    public DelayedRefresh(
            ClockSource realtimeClock,
            ClockSource counterSource,
            MultiDispatcher host,
            app.tasks.PayloadTask retryAction,
            long delayMillis) {
        this.realtimeClock = realtimeClock;
        this.counterSource = counterSource;
        this.host = host;
        this.retryAction = retryAction;
        this.delayMillis = delayMillis;
    }

    /**
     * Cancels any earlier post of refreshTask first, so repeated calls leave at most one queued
     * from here, and an empty pending set leaves none.
     */
    public final void scheduleRefresh() {
        ((VpnSessionManager) host.delegate).mainHandler.removeCallbacks(refreshTask);
        if (this.pending.isEmpty()) {
            return;
        }

        // A new login generation restarts the deadline at the current time.
        long counter = AppHelpers.sessionGeneration;
        if (counter != this.lastCounter) {
            this.lastCounter = counter;
            this.deadline = SystemClock.elapsedRealtime();
        }
        // Clamped at zero so a past deadline posts at once; a deadline of 5000 with elapsed time
        // 3200 gives a wait of 1800 ms.
        long wait = Math.max(0, this.deadline - SystemClock.elapsedRealtime());
        ((VpnSessionManager) host.delegate).mainHandler.postDelayed(refreshTask, wait);
    }
}
