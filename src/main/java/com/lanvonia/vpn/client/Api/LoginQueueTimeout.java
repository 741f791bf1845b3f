/*
 * Remaining call time minus one second, clamped to 0–5 s, and 0 once finished: 3.5 s left gives
 * 2.5 s, 10 s gives 5 s.
 */
package com.lanvonia.vpn.client.Api;

import java.util.function.LongSupplier;

public final class LoginQueueTimeout implements LongSupplier {
	public final CallState queue;

	public LoginQueueTimeout(CallState queue) {
		this.queue = queue;
	}

	public final long getAsLong() {
		if (queue.finished) {
			return 0L;
		}
		long timeout = queue.timeoutNanos();
		return Math.max(0L, Math.min(5000000000L, timeout - 1000000000L));
	}
}
