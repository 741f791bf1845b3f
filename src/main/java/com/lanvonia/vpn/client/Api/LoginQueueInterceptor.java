package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs login credentials through one global queue while allowing DNS and TLS/proxy work before queueing.
 */
public final class LoginQueueInterceptor implements ed.v_2 {
	public final CallState queue;

	public LoginQueueInterceptor(CallState queue) {
		this.queue = queue;
	}

	@Override
	public final ed.g0_2 a(jd.g_2 chain) {
		try {
			CallState queue = this.queue;
			if (queue.finished) {
				rd.e_2.r("Login request already started");
				return null;
			} else {
				try {
					long timeoutNanos;
					do {
						timeoutNanos = queue.timeoutNanos();
						if (timeoutNanos <= 0) {
							throw new InterruptedIOException("Login credential queue canceled or expired");
						}
					} while (!LoginRetryInterceptor.loginLock.tryAcquire(Math.min(timeoutNanos, 25000000L), TimeUnit.NANOSECONDS));
					queue.acquired.set(true);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Login credential queue interrupted");
				}
				try {
					if (queue.timeoutNanos() <= 0L || queue.finished) {
						throw new IOException("Login credential attempt canceled");
					}
					ed.g0_2 response = chain.b(chain.e);
					ed.j0_2 body = response.r;
					if (body != null) {
						ReleasingSource releasingSource = new ReleasingSource(body.n(), queue);
						rd.b0_2 bufferedSource = new rd.b0_2(releasingSource);
						ed.f0_2 responseBuilder = response.i();
						responseBuilder.g = new WrappedResponseBody(body, bufferedSource);
						return responseBuilder.a();
					} else {
						queue.release();
						return response;
					}
				} catch (IOException | RuntimeException | Error e) {
					queue.release();
					throw e;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows checked exceptions from a method that cannot declare them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
