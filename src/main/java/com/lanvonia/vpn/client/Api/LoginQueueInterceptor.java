/*
 * Network interceptor that serializes login requests through the shared
 * LoginRetryInterceptor.loginLock semaphore after connection setup. It polls the lock in slices of
 * at most 25 ms so the CallState's remaining time is rechecked, and throws InterruptedIOException
 * once that time reaches zero. After acquiring the lock it sets the queue's released flag and
 * proceeds. A response without a body, and any failure, calls queue.release() at once, while a
 * body is wrapped in a ReleasingSource tied to the queue.
 */
package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * Runs login credentials through one global queue while allowing DNS and TLS/proxy work before queueing.
 */
public final class LoginQueueInterceptor implements Interceptor {
	public final CallState queue;

	public LoginQueueInterceptor(CallState queue) {
		this.queue = queue;
	}

	@Override
	public final Response intercept(Chain chain) {
		try {
			if (queue.finished) {
				Logger.fail("Login request already started");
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
					queue.released.set(true);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Login credential queue interrupted");
				}
				try {
					// Rechecked after the lock is held, because the call can expire or finish
					// while it waits.
					if (queue.timeoutNanos() <= 0L || queue.finished) {
						throw new IOException("Login credential attempt canceled");
					}
					Response response = chain.proceed(chain.request());
					ResponseBody body = response.body();
					if (body != null) {
						ReleasingSource releasingSource = new ReleasingSource(body.source(), queue);
						BufferedSource bufferedSource = Okio.buffer(releasingSource);
						Response.Builder responseBuilder = response.newBuilder();
						responseBuilder.body(new WrappedResponseBody(body, bufferedSource));
						return responseBuilder.build();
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
