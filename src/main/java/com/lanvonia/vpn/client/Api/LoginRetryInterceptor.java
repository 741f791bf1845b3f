package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Semaphore;

import logging.Logger;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that requires HTTPS and retries a failed login request up to two
 * more times while the call may still retry and the host resolver allows it.
 */
public final class LoginRetryInterceptor implements Interceptor {
	/**
	 * Single fair permit shared by login calls; released through CallState.
	 */
	public static final Semaphore loginLock = new Semaphore(1, true);

	public final FallbackDnsResolver resolver;
	public final CallState state;

	public LoginRetryInterceptor(FallbackDnsResolver resolver, CallState state) {
		this.resolver = resolver;
		this.state = state;
	}

	/**
	 * Returns whether the CallState attached to the call's request is marked finished.
	 */
	public static boolean isFinished(Call call) {
		// A request without a CallState entry counts as not finished.
		CallState callState = call.request().tag(CallState.class);
		return callState != null && callState.finished;
	}

	/**
	 * Another attempt is allowed while the call state is not finished, the call
	 * flag is unset and time remains.
	 */
	public final boolean canRetry(Chain chain) {
		return !state.finished && !chain.call().isCanceled() && state.timeoutNanos() > 0;
	}

	@Override
	public final Response intercept(Chain chain) {
		Request request = chain.request();
		HttpUrl url = request.url();
		// Plain-HTTP URLs are reported through Logger.fail and never proceed.
		if (!url.isHttps()) {
			Logger.fail("HTTPS is required for login");
			return null;
		}
		try {
			return proceed(chain, request);
		} catch (IOException first) {
			// There are at most three attempts in all. Each retry needs both canRetry and
			// tryLoginHost to pass.
			if (!canRetry(chain)) throw rethrow(first);
			if (!resolver.tryLoginHost(url.host())) throw rethrow(first);

			try {
				return proceed(chain, request);
			} catch (IOException second) {
				// The identity check avoids calling addSuppressed on the same exception, which
				// throws IllegalArgumentException. Each failure carries the one before it.
				if (second != first) second.addSuppressed(first);
				if (!canRetry(chain) || !resolver.tryLoginHost(url.host())) throw rethrow(second);
				try {
					return proceed(chain, request);
				} catch (IOException third) {
					if (third != second) third.addSuppressed(second);
					throw rethrow(third);
				}
			}
		}
	}

	/**
	 * Proceeds with the chain; declares IOException so that callers can catch it.
	 */
	private static Response proceed(Chain chain, Request request) throws IOException {
		// Every attempt sends the same request object.
		return chain.proceed(request);
	}

	/**
	 * Rethrows an exception unchanged, including checked ones the interface
	 * method does not declare.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
