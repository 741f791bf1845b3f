package com.lanvonia.vpn.client.Api;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * Keeps the wrapped body's length and media type while replacing its source.
 */
public final class WrappedResponseBody extends ResponseBody {

	public final ResponseBody body;
	public final BufferedSource source;

	public WrappedResponseBody(ResponseBody body, BufferedSource source) {
		this.body = body;
		this.source = source;
	}

	/**
	 * Length and media type come from the original body; only the source returned by source() changes.
	 */
	@Override
	public final MediaType contentType() {
		return body.contentType();
	}

	@Override
	public final long contentLength() {
		return body.contentLength();
	}

	@Override
	public final BufferedSource source() {
		return source;
	}
}
