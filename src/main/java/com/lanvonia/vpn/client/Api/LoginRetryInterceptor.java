package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Semaphore;

import r3.b2;

/**
 * Interceptor that requires HTTPS and retries a failed login request up to two
 * more times while the call may still retry and the host resolver allows it.
 */
public final class LoginRetryInterceptor implements ed.v_2 {
	/**
	 * Single fair permit shared by login calls; released through CallState.
	 */
	public static final Semaphore loginLock = new Semaphore(1, true);

	public final FallbackDnsResolver client;
	public final CallState state;

	public LoginRetryInterceptor(FallbackDnsResolver client, CallState state) {
		this.client = client;
		this.state = state;
	}

	/**
	 * Returns whether the CallState attached to the call's request is marked finished.
	 */
	public static boolean isFinished(id.i_2 call) {
		// A request without a CallState entry counts as not finished.
		CallState callState = CallState.class.cast(((Map) call.m.f).get(CallState.class));
		return callState != null && callState.finished;
	}

	/**
	 * Another attempt is allowed while the call state is not finished, the call
	 * flag is unset and time remains.
	 */
	public final boolean canRetry(jd.g_2 chain) {
		return !state.finished && !chain.a.y && state.timeoutNanos() > 0;
	}

	@Override
	public final ed.g0_2 a(jd.g_2 chain) {
		b2 request = chain.e;
		ed.u_2 url = (ed.u_2) request.b;
		// Plain-HTTP URLs are reported through rd.e_2.r and never proceed.
		if (!url.j) {
			rd.e_2.r("HTTPS is required for login");
			return null;
		}
		try {
			return proceed(chain, request);
		} catch (IOException first) {
			// There are at most three attempts in all. Each retry needs both canRetry and
			// tryLoginHost to pass.
			if (!canRetry(chain)) throw rethrow(first);
			if (!client.tryLoginHost(url.d)) throw rethrow(first);

			try {
				return proceed(chain, request);
			} catch (IOException second) {
				// The identity check avoids calling addSuppressed on the same exception, which
				// throws IllegalArgumentException. Each failure carries the one before it.
				if (second != first) second.addSuppressed(first);
				if (!canRetry(chain) || !client.tryLoginHost(url.d)) throw rethrow(second);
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
	private static ed.g0_2 proceed(jd.g_2 chain, b2 request) throws IOException {
		// Every attempt sends the same request object.
		return chain.b(request);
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
