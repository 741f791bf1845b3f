package com.lanvonia.vpn.client.Api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvonia.vpn.client.App;

import events.LoginEventListeners;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import r3.b2;

/**
 * DNS and call factory for login API calls.
 */
public final class LoginDns implements ed.e_2, ed.l_2 {
	@Nullable
	public final ParallelDnsResolver dnsFallback;
	@NonNull
	public final ed.a0_2 client;

	public LoginDns(@Nullable ParallelDnsResolver dnsFallback, @NonNull ed.a0_2 client) {
		this.client = client;
		this.dnsFallback = dnsFallback;
	}

	/**
	 * Resolves the host with the client's DNS.
	 */
	@Override
	public List a(@NonNull String host) throws UnknownHostException {
		ParallelDnsResolver dnsFallback = this.dnsFallback;
		if (dnsFallback != null) {
			try {
				dnsFallback.logger.getClass();
				App.logKillSwitch("Login DNS fallback=system");
			} catch (RuntimeException e) {
			}
		}

		return this.client.v.a(host);
	}

	@Override
	public id.i_2 b(@NonNull b2 request) {
		CallState queue = new CallState();
		LoginResolver customResolver = null;
		ParallelDnsResolver dnsFallback = this.dnsFallback;
		if (dnsFallback != null) {
			LoginQueueTimeout queueTimeout = new LoginQueueTimeout(queue);
			customResolver = new LoginResolver(dnsFallback, queueTimeout);
			queue.cancelHandle = customResolver;
		}

		if (dnsFallback != null) {
			try {
				dnsFallback.logger.getClass();
				App.logKillSwitch("Login DNS mode=classic-first");
			} catch (RuntimeException e) {
			}
		}

		ed.a0_2 client = this.client;
		LoginDns dnsFallbackResolver = new LoginDns(dnsFallback, client);
		FallbackDnsResolver resolver = new FallbackDnsResolver(customResolver, dnsFallbackResolver, new LoginQueueActive(queue));

		ed.z_2 builder = client.a();
		if (!resolver.equals(builder.k)) {
			builder.A = null;
		}
		builder.k = resolver;
		TimeUnit unit = TimeUnit.MILLISECONDS;
		builder.w = fd.b_2.b("timeout", 7000L, unit);
		builder.h = false;
		builder.i = false;
		builder.f = false;
		builder.e = new LoginEventListeners(5, client, queue);
		LoginRetryInterceptor retryInterceptor = new LoginRetryInterceptor(resolver, queue);
		builder.c.add(retryInterceptor);
		LoginQueueInterceptor queueInterceptor = new LoginQueueInterceptor(queue);
		builder.d.add(queueInterceptor);
		ed.a0_2 configuredClient = new ed.a0_2(builder);
		b9.u_2 requestBuilder = request.H();
		requestBuilder.t(CallState.class, queue);
		b2 taggedRequest = requestBuilder.h();
		return new id.i_2(configuredClient, taggedRequest);
	}

	public LoginDns(@NonNull ed.a0_2 client, @Nullable ParallelDnsResolver dnsFallback) {
		this.client = client;
		this.dnsFallback = dnsFallback;
	}
}
