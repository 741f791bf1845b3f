/*
 * Application-level OkHttp interceptor that gives each API request 10-second connect, read and
 * write timeouts and sends it to its own host first. When that attempt throws an IOException or
 * its response is judged unusable, it replays the same request against each host in apiHosts that
 * differs from the original one. The first usable failover response is returned, and its host
 * string is passed to hostSwitchListener. Once LoginRetryInterceptor reports the call finished,
 * errors propagate and responses are returned without trying more hosts.
 */
package com.lanvonia.vpn.client.Api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvonia.vpn.client.App;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import logging.StateChecks;

/**
 * OkHttp Interceptor responsible for API URL routing and failover.
 */
public final class ApiFailoverInterceptor implements Interceptor {

	/**
	 * Failover order; index 0 is also the default base URL that
	 * VpnSessionManager.resolveApiBaseUrl falls back to.
	 */
	public static final String[] apiHosts = {
			"https://primary.host-a.example",
			"https://secondary.host-a.example",
			"https://tertiary.host-b.example",
			"https://backup.host-c.example"
	};

	/**
	 * When null, bodies are never inspected and only status codes of 500 and above mark a response
	 * unusable; VpnSessionManager passes null for its shared client and the device UUID for login
	 * calls.
	 */
	@Nullable
	public final String deviceId;
	@NonNull
	public final ActionConsumer hostSwitchListener;

	public ApiFailoverInterceptor(@Nullable String deviceId) {
		this.hostSwitchListener = new ActionConsumer(1);
		this.deviceId = deviceId;
	}

	@Override
	public final Response intercept(@NonNull Chain chain) {
		try {
			Request request = chain.request();
			HttpUrl url = request.url();
			Call call = chain.call();
			TimeUnit unit = TimeUnit.SECONDS;

			Connection exchange = chain.connection();
			// chain.connection() is null only in an application interceptor, the one place OkHttp
			// lets a chain change its timeouts; registered as a network interceptor, the code
			// reaches StateChecks.raise instead.
			if (exchange == null) {
				long timeout = 10;
				chain = chain.withConnectTimeout((int) timeout, unit);
				if (exchange == null) {
					chain = chain.withReadTimeout((int) timeout, unit);
					if (exchange == null) {
						chain = chain.withWriteTimeout((int) timeout, unit);
						String currentHost = url.host();
						App.logKillSwitch("-------- api host:" + currentHost);
						try {
							Response response = chain.proceed(request);
							if (!LoginRetryInterceptor.isFinished(call) && isUnusableResponse(response)) {
								response.close();
								throw new IOException("Unusable API response");
							}
							return response;
						} catch (IOException e) {
							Throwable lastError = e;
							if (LoginRetryInterceptor.isFinished(call)) {
								throw lastError;
							}
							App.logKillSwitch("-------- api call exception:" + lastError.getMessage());
							HttpUrl.Builder updatedHttpUrl = url.newBuilder();
							// Walks the four hosts in order and skips the one matching the failed
							// host case-insensitively, so if the primary fails, the secondary,
							// tertiary and backup hosts follow. The builder is shared across
							// iterations and keeps the original path and query; only scheme, host
							// and port change.
							for (int i = 0; i < 4; ++i) {
								String hostString = apiHosts[i];
								HttpUrl urlResource = null;
								try {
									urlResource = HttpUrl.get(hostString);
								} catch (IllegalArgumentException e2) {
								}
								if (urlResource != null) {
									String newHost = urlResource.host();
									if (currentHost.equalsIgnoreCase(newHost)) continue;

									App.logKillSwitch("-------- switch api host:" + newHost);
									updatedHttpUrl.scheme(urlResource.scheme());
									updatedHttpUrl.host(newHost);
									updatedHttpUrl.port(urlResource.port());
								}
								HttpUrl failoverUrl = updatedHttpUrl.build();
								Request.Builder builder = request.newBuilder();
								builder.url(failoverUrl);
								Request failoverRequest = builder.build();

								try {
									Response response = chain.proceed(failoverRequest);
									if (!LoginRetryInterceptor.isFinished(call) && isUnusableResponse(response)) {
										response.close();
										throw new IOException("Unusable API response");
									}
									hostSwitchListener.accept(hostString);
									return response;
								} catch (IOException e2) {
									lastError = e2;
									if (LoginRetryInterceptor.isFinished(call)) {
										throw lastError;
									}
									App.logKillSwitch("-------- api call exception:" + lastError.getMessage());
								}
							}
							// Reached when every candidate failed, so the most recent exception is
							// rethrown.
							throw lastError;
						}
					}
					StateChecks.raise("Timeouts can't be adjusted in a network interceptor");
				} else {
					StateChecks.raise("Timeouts can't be adjusted in a network interceptor");
				}
			} else {
				StateChecks.raise("Timeouts can't be adjusted in a network interceptor");
			}
			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Bodies are read from a peek of the source, so up to 4194304 bytes are copied into a separate
	 * buffer and the caller can still read the original body. For example, a 503 returns true at
	 * once, a 200 with a null deviceId returns false, and a 200 whose parsed LoginResponse is
	 * invalid or has state 3 returns true.
	 */
	public final boolean isUnusableResponse(@NonNull Response response) throws IOException {
		int code = response.code();
		if (code < 500) {
			if (deviceId != null) {
				ResponseBody responseBody = response.body();
				BufferedSource bufferedSource = responseBody.source().peek();
				Buffer peekedBuffer = new Buffer();
				bufferedSource.request(4194304L);
				long toRead = Math.min(4194304L, bufferedSource.getBuffer().size());
				while (toRead > 0) {
					long read = bufferedSource.read(peekedBuffer, toRead);
					if (read == -1) {
						throw new EOFException();
					}
					toRead -= read;
				}

				MediaType contentType = responseBody.contentType();
				long contentLength = peekedBuffer.size();
				ResponseBody body = ResponseBody.create(contentType, contentLength, peekedBuffer);
				LoginResponse loginResponse = LoginResponse.parse(
						code,
						body.string(),
						deviceId);
				if (!loginResponse.valid || loginResponse.state == 3) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	// Rethrows checked exceptions from a method that cannot declare them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
