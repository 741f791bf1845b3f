package com.lanvonia.vpn.client.Api;

/**
 * Keeps the wrapped body's length and media type while replacing its source.
 */
public final class WrappedResponseBody extends ed.j0_2 {

	public final ed.j0_2 body;
	public final rd.b0_2 source;

	public WrappedResponseBody(ed.j0_2 body, rd.b0_2 source) {
		this.body = body;
		this.source = source;
	}

	/**
	 * Length and media type come from the original body; only the source returned by n changes.
	 */
	@Override
	public final ed.w_2 i() {
		return body.i();
	}

	@Override
	public final long h() {
		return body.h();
	}

	@Override
	public final rd.j_2 n() {
		return source;
	}
}
