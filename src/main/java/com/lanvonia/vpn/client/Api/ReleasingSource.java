package com.lanvonia.vpn.client.Api;

import java.io.IOException;

/**
 * Forwarding source that either releases a CallState's login permit at end of
 * stream, on a failed read or on close, or records read failures on its owner.
 */
public final class ReleasingSource extends rd.p_2 {
	public final int mode;
	public final Object owner;

	public ReleasingSource(rd.j_2 delegate, CallState state) {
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
	public final long d(rd.h sink, long byteCount) {
		switch (mode) {
			case 0 -> {
				CallState state = (CallState) owner;
				try {
					long read = super.d(sink, byteCount);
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
