package com.lanvonia.vpn.client.Api;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

/**
 * Per-call state: the active call, its start time, whether it has finished,
 * its cancellation handle and whether it holds the login permit.
 */
public final class CallState {

	public final AtomicBoolean released = new AtomicBoolean();
	public volatile Call call;
	public volatile long startNanos;
	public volatile boolean finished;
	public LoginResolver cancelHandle;

	public final void release() {
		// Clears the flag and returns the permit only when the flag is set, so several callers
		// return it at most once.
		if (released.compareAndSet(true, false)) {
			LoginRetryInterceptor.loginLock.release();
		}
	}

	public final long timeoutNanos() {
		Call active = call;
		if (active == null || active.isCanceled()) return 0;
		long now = System.nanoTime();
		long configured = active.timeout().timeoutNanos();
		// A call timeout of zero means no limit. For example, a timeout of 10 s with 4 s elapsed leaves 6 s.
		long remaining = configured != 0
				? configured - (now - startNanos)
				: Long.MAX_VALUE;
		var timeout = active.timeout();
		if (timeout.hasDeadline()) remaining = Math.min(remaining, timeout.deadlineNanoTime() - now);
		// Never negative; zero means no time left.
		return Math.max(0, remaining);
	}

	public final void cancel() {
		var handle = cancelHandle;
		// Without a handle there is nothing to cancel.
		if (handle == null) return;
		handle.canceled.set(true);
		RaceCanceller race = (RaceCanceller) handle.currentRace.get();
		if (race != null) race.cancelAll();
	}
}
