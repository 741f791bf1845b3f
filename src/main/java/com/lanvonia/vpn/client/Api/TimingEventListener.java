package com.lanvonia.vpn.client.Api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import r3.b2;

/**
 * Event listener that forwards every callback to a delegate and records the
 * call's start, cancellation and release in a CallState.
 */
public final class TimingEventListener extends ed.o_2 {

	public final CallState state;
	public final ed.o_2 delegate;

	public TimingEventListener(ed.o_2 delegate, CallState state) {
		this.delegate = delegate;
		this.state = state;
	}

	/**
	 * Records the call and its start time before forwarding, so CallState.timeoutNanos measures
	 * elapsed time from this callback.
	 */
	@Override
	public final void e(id.i_2 call) {
		state.call = call;
		state.startNanos = System.nanoTime();
		delegate.e(call);
	}

	/**
	 * Cancels any running lookup race and returns the login permit before forwarding. Release does
	 * nothing if the permit is already back.
	 */
	@Override
	public final void c(id.i_2 call) {
		state.cancel();
		state.release();
		delegate.c(call);
	}

	/**
	 * Marks the state finished, which stops LoginRetryInterceptor from retrying.
	 */
	@Override
	public final void t(id.i_2 call) {
		state.finished = true;
		delegate.t(call);
	}

	/**
	 * Same cleanup as c, with the failure passed on unchanged.
	 */
	@Override
	public final void d(id.i_2 call, IOException ioe) {
		state.cancel();
		state.release();
		delegate.d(call, ioe);
	}

	/**
	 * Only cancels; the permit stays held until another callback or the body source returns it.
	 */
	@Override
	public final void f(id.i_2 call) {
		state.cancel();
		delegate.f(call);
	}

	/**
	 * The remaining callbacks forward unchanged and touch no state.
	 */
	@Override
	public final void g(id.i_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, ed.b0_2 protocol) {
		delegate.g(call, inetSocketAddress, proxy, protocol);
	}

	@Override
	public final void h(id.i_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, IOException ioe) {
		delegate.h(call, inetSocketAddress, proxy, ioe);
	}

	@Override
	public final void i(id.i_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
		delegate.i(call, inetSocketAddress, proxy);
	}

	@Override
	public final void j(id.i_2 call, id.l_2 connection) {
		delegate.j(call, connection);
	}

	@Override
	public final void k(id.i_2 call, id.l_2 connection) {
		delegate.k(call, connection);
	}

	@Override
	public final void l(id.i_2 call, String domainName, List inetAddressList) {
		delegate.l(call, domainName, inetAddressList);
	}

	@Override
	public final void m(id.i_2 call, String domainName) {
		delegate.m(call, domainName);
	}

	@Override
	public final void n(id.i_2 call, ed.u_2 url, List proxies) {
		delegate.n(call, url, proxies);
	}

	@Override
	public final void o(id.i_2 call, ed.u_2 url) {
		delegate.o(call, url);
	}

	@Override
	public final void p(id.i_2 call, long byteCount) {
		delegate.p(call, byteCount);
	}

	@Override
	public final void q(id.i_2 call) {
		delegate.q(call);
	}

	@Override
	public final void r(id.i_2 call, IOException ioe) {
		delegate.r(call, ioe);
	}

	@Override
	public final void a(id.i_2 call, ed.g0_2 request) {
		delegate.a(call, request);
	}

	@Override
	public final void b(id.i_2 call, ed.g0_2 request) {
		delegate.b(call, request);
	}

	@Override
	public final void w(id.i_2 call, IOException ioe) {
		delegate.w(call, ioe);
	}

	@Override
	public final void s(id.i_2 call, b2 response) {
		delegate.s(call, response);
	}

	@Override
	public final void u(id.i_2 call, long byteCount) {
		delegate.u(call, byteCount);
	}

	@Override
	public final void z(id.i_2 call, ed.g0_2 request) {
		delegate.z(call, request);
	}

	@Override
	public final void v(id.i_2 call) {
		delegate.v(call);
	}

	@Override
	public final void x(id.i_2 call, ed.g0_2 request) {
		delegate.x(call, request);
	}

	@Override
	public final void y(id.i_2 call) {
		delegate.y(call);
	}

	@Override
	public final void A(id.i_2 call, ed.q_2 handshake) {
		delegate.A(call, handshake);
	}

	@Override
	public final void B(id.i_2 call) {
		delegate.B(call);
	}
}
