package com.lanvonia.vpn.client.Api;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * Forwarding source that either releases a CallState's login permit at end of
 * stream, on a failed read or on close, or records read failures on its owner.
 */
public final class ReleasingSource extends ForwardingSource {
	public final int mode;
	public final Object owner;

	public ReleasingSource(Source delegate, CallState state) {
		super(delegate);
		mode = 0;
		owner = state;
	}

	@Override
	public void close() throws IOException {
		switch (mode) {
			// Close always returns the permit, even when closing the delegate throws.
			case 0 -> {
				CallState state = (CallState) owner;
				try {
					super.close();
				} finally {
					state.release();
				}
			}
		}
	}

	@Override
	public final long read(Buffer sink, long byteCount) {
		switch (mode) {
			default -> {
				CallState state = (CallState) owner;
				try {
					long read = super.read(sink, byteCount);
					// A result of -1 means end of stream, after which the permit is returned.
					if (read == -1) state.release();
					return read;
				} catch (Exception e) {
					// Only an IOException returns the permit; other exceptions pass through with
					// the permit still held.
					if (e instanceof IOException) state.release();
					throw rethrow(e);
				}
			}
		}
	}

	/**
	 * Rethrows an exception unchanged, including checked ones the overridden
	 * method does not declare.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
