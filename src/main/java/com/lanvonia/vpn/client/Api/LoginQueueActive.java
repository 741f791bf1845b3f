/*
 * True only while the CallState is unfinished and holds a call that has not been canceled.
 */
package com.lanvonia.vpn.client.Api;

import java.util.function.BooleanSupplier;

public final class LoginQueueActive implements BooleanSupplier {
	public final CallState queue;

	public LoginQueueActive(CallState queue) {
		this.queue = queue;
	}

	public final boolean getAsBoolean() {
		return (queue.finished || queue.call == null || queue.call.isCanceled()) ^ true;
	}
}
