/*
 * Wraps another EventListener for one call and updates a CallState from a few lifecycle callbacks
 * before forwarding them. callStart records the call and its start time, which
 * CallState.timeoutNanos measures against. requestHeadersStart marks the state finished, which
 * stops LoginRetryInterceptor retries. callEnd, callFailed and canceled cancel the state's race;
 * only callEnd and callFailed also release the login permit.
 */
package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Event listener that forwards every callback to a delegate and records the
 * call's start, cancellation and release in a CallState.
 */
public final class TimingEventListener extends EventListener {

	/**
	 * The CallState whose call, startNanos and finished fields this listener writes and whose
	 * cancel and release it triggers.
	 */
	public final CallState state;
	public final EventListener delegate;

	public TimingEventListener(EventListener delegate, CallState state) {
		this.delegate = delegate;
		this.state = state;
	}

	/**
	 * Until this runs, state.call is null and timeoutNanos returns 0, so canRetry refuses another
	 * attempt; the start time is taken here so elapsed time counts from call start.
	 */
	@Override
	public final void callStart(Call call) {
		state.call = call;
		state.startNanos = System.nanoTime();
		delegate.callStart(call);
	}

	/**
	 * State cleanup runs before forwarding, so a throwing delegate cannot skip it. release only
	 * returns the permit when the released flag is still true, so a second release from
	 * ReleasingSource does nothing.
	 */
	@Override
	public final void callEnd(Call call) {
		state.cancel();
		state.release();
		delegate.callEnd(call);
	}

	/**
	 * Once request headers start, isFinished returns true and canRetry false, so a failure after
	 * this point is not retried by the interceptor.
	 */
	@Override
	public final void requestHeadersStart(Call call) {
		state.finished = true;
		delegate.requestHeadersStart(call);
	}

	/**
	 * Same cleanup as callEnd, with the failure passed on unchanged.
	 */
	@Override
	public final void callFailed(Call call, IOException ioe) {
		state.cancel();
		state.release();
		delegate.callFailed(call, ioe);
	}

	/**
	 * Only cancels the resolver race; the login permit is left for callEnd, callFailed or the
	 * response source to release.
	 */
	@Override
	public final void canceled(Call call) {
		state.cancel();
		delegate.canceled(call);
	}

	/**
	 * The remaining callbacks forward unchanged and leave the CallState untouched.
	 */
	@Override
	public final void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
		delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
	}

	@Override
	public final void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
		delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
	}

	@Override
	public final void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
		delegate.connectStart(call, inetSocketAddress, proxy);
	}

	@Override
	public final void connectionAcquired(Call call, Connection connection) {
		delegate.connectionAcquired(call, connection);
	}

	@Override
	public final void connectionReleased(Call call, Connection connection) {
		delegate.connectionReleased(call, connection);
	}

	@Override
	public final void dnsEnd(Call call, String domainName, List inetAddressList) {
		delegate.dnsEnd(call, domainName, inetAddressList);
	}

	@Override
	public final void dnsStart(Call call, String domainName) {
		delegate.dnsStart(call, domainName);
	}

	@Override
	public final void proxySelectEnd(Call call, HttpUrl url, List proxies) {
		delegate.proxySelectEnd(call, url, proxies);
	}

	@Override
	public final void proxySelectStart(Call call, HttpUrl url) {
		delegate.proxySelectStart(call, url);
	}

	@Override
	public final void requestBodyEnd(Call call, long byteCount) {
		delegate.requestBodyEnd(call, byteCount);
	}

	@Override
	public final void requestBodyStart(Call call) {
		delegate.requestBodyStart(call);
	}

	@Override
	public final void requestFailed(Call call, IOException ioe) {
		delegate.requestFailed(call, ioe);
	}

	@Override
	public final void cacheConditionalHit(Call call, Response request) {
		delegate.cacheConditionalHit(call, request);
	}

	@Override
	public final void cacheHit(Call call, Response request) {
		delegate.cacheHit(call, request);
	}

	@Override
	public final void responseFailed(Call call, IOException ioe) {
		delegate.responseFailed(call, ioe);
	}

	@Override
	public final void requestHeadersEnd(Call call, Request response) {
		delegate.requestHeadersEnd(call, response);
	}

	@Override
	public final void responseBodyEnd(Call call, long byteCount) {
		delegate.responseBodyEnd(call, byteCount);
	}

	@Override
	public final void satisfactionFailure(Call call, Response request) {
		delegate.satisfactionFailure(call, request);
	}

	@Override
	public final void responseBodyStart(Call call) {
		delegate.responseBodyStart(call);
	}

	@Override
	public final void responseHeadersEnd(Call call, Response request) {
		delegate.responseHeadersEnd(call, request);
	}

	@Override
	public final void responseHeadersStart(Call call) {
		delegate.responseHeadersStart(call);
	}

	@Override
	public final void secureConnectEnd(Call call, Handshake handshake) {
		delegate.secureConnectEnd(call, handshake);
	}

	@Override
	public final void secureConnectStart(Call call) {
		delegate.secureConnectStart(call);
	}
}
