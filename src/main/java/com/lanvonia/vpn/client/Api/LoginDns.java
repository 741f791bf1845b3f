/*
 * Serves as both the DNS and the call factory for login requests. Each newCall creates a fresh
 * CallState and derives a client from the base one, wiring that state into its DNS resolver, event
 * listener, interceptors and request tag. When a ParallelDnsResolver is given, a LoginResolver
 * bounded by LoginQueueTimeout sits first in a FallbackDnsResolver. Behind it is a plain LoginDns
 * that defers to the base client's DNS, and LoginQueueActive lets the fallback check whether the
 * call is still live.
 */
package com.lanvonia.vpn.client.Api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvonia.vpn.client.App;

import events.LoginEventListeners;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * DNS and call factory for login API calls.
 */
public final class LoginDns implements Call.Factory, Dns {
	@Nullable
	public final ParallelDnsResolver dnsFallback;
	@NonNull
	public final OkHttpClient client;

	public LoginDns(@Nullable ParallelDnsResolver dnsFallback, @NonNull OkHttpClient client) {
		this.client = client;
		this.dnsFallback = dnsFallback;
	}

	/**
	 * Resolves the host with the client's DNS.
	 */
	@Override
	public List lookup(@NonNull String host) throws UnknownHostException {
		if (dnsFallback != null) {
			try {
				dnsFallback.logger.getClass();
				App.logKillSwitch("Login DNS fallback=system");
			} catch (RuntimeException e) {
			}
		}

		return this.client.dns().lookup(host);
	}

	@Override
	public Call newCall(@NonNull Request request) {
		CallState queue = new CallState();
		LoginResolver customResolver = null;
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

		// This second LoginDns serves only for its lookup, which delegates to the base client's
		// DNS.
		LoginDns dnsFallbackResolver = new LoginDns(dnsFallback, client);
		FallbackDnsResolver resolver = new FallbackDnsResolver(customResolver, dnsFallbackResolver, new LoginQueueActive(queue));

		OkHttpClient.Builder builder = client.newBuilder();
		if (!resolver.equals(client.dns())) {
			builder.dns(resolver);
		}
		TimeUnit unit = TimeUnit.MILLISECONDS;
		builder.readTimeout(7000L, unit);
		builder.followRedirects(false);
		builder.followSslRedirects(false);
		builder.retryOnConnectionFailure(false);
		builder.eventListenerFactory(new LoginEventListeners(5, client, queue));
		LoginRetryInterceptor retryInterceptor = new LoginRetryInterceptor(resolver, queue);
		builder.addInterceptor(retryInterceptor);
		LoginQueueInterceptor queueInterceptor = new LoginQueueInterceptor(queue);
		// As a network interceptor, the credential queue is entered only after DNS and connection
		// setup, while LoginRetryInterceptor wraps the whole call as an application interceptor.
		builder.addNetworkInterceptor(queueInterceptor);
		OkHttpClient configuredClient = builder.build();
		Request.Builder requestBuilder = request.newBuilder();
		// The tag lets code that holds only the request find this call's CallState.
		requestBuilder.tag(CallState.class, queue);
		Request taggedRequest = requestBuilder.build();
		return configuredClient.newCall(taggedRequest);
	}

	public LoginDns(@NonNull OkHttpClient client, @Nullable ParallelDnsResolver dnsFallback) {
		this.client = client;
		this.dnsFallback = dnsFallback;
	}
}
