package com.lanvonia.vpn.client.Api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvonia.vpn.client.App;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import r3.b2;

/**
 * OkHttp Interceptor responsible for API URL routing and failover.
 */
public final class ApiFailoverInterceptor implements ed.v_2 {

	public static final String[] apiHosts = {
			"https://primary.host-a.example",
			"https://secondary.host-a.example",
			"https://tertiary.host-b.example",
			"https://backup.host-c.example"
	};

	@Nullable
	public final String deviceId;
	@NonNull
	public final ActionConsumer hostSwitchListener;

	public ApiFailoverInterceptor(@Nullable String deviceId) {
		this.hostSwitchListener = new ActionConsumer(1);
		this.deviceId = deviceId;
	}

	@Override
	public final ed.g0_2 a(@NonNull jd.g_2 chain) {
		try {
			b2 request = chain.e;
			ed.u_2 url = (ed.u_2) request.b;
			id.i_2 call = chain.a;
			TimeUnit unit = TimeUnit.SECONDS;

			com.android.billingclient.api.a0_2 exchange = chain.d;
			if (exchange == null) {
				long timeout = 10;
				jd.g_2.a(chain, 0, null, null, fd.b_2.b("connectTimeout", timeout, unit), 0, 0, 55);
				if (exchange == null) {
					jd.g_2.a(chain, 0, null, null, 0, fd.b_2.b("readTimeout", timeout, unit), 0, 47);
					if (exchange == null) {
						jd.g_2.a(chain, 0, null, null, 0, 0, fd.b_2.b("writeTimeout", timeout, unit), 31);
						String currentHost = url.d;
						App.logKillSwitch("-------- api host:" + currentHost);
						try {
							ed.g0_2 response = chain.b(request);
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
							ed.t_2 updatedHttpUrl = url.f();
							for (int i = 0; i < 4; ++i) {
								String hostString = apiHosts[i];
								ed.u_2 urlResource = null;
								try {
									ed.t_2 hostBuilder = new ed.t_2(0);
									hostBuilder.h(null, hostString);
									urlResource = hostBuilder.b();
								} catch (IllegalArgumentException e2) {
								}
								if (urlResource != null) {
									String newHost = urlResource.d;
									if (currentHost.equalsIgnoreCase(newHost)) continue;

									App.logKillSwitch("-------- switch api host:" + newHost);
									updatedHttpUrl.j(urlResource.a);
									updatedHttpUrl.e(newHost);
									updatedHttpUrl.i(urlResource.e);
								}
								ed.u_2 failoverUrl = updatedHttpUrl.b();
								b9.u_2 builder = request.H();
								builder.b = failoverUrl;
								b2 failoverRequest = builder.h();

								try {
									ed.g0_2 response = chain.b(failoverRequest);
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
							throw lastError;
						}
					}
					rd.e_2.o("Timeouts can't be adjusted in a network interceptor");
				} else {
					rd.e_2.o("Timeouts can't be adjusted in a network interceptor");
				}
			} else {
				rd.e_2.o("Timeouts can't be adjusted in a network interceptor");
			}
			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final boolean isUnusableResponse(@NonNull ed.g0_2 response) throws IOException {
		int code = response.o;
		if (code < 500) {
			String deviceId = this.deviceId;
			if (deviceId != null) {
				ed.j0_2 responseBody = response.r;
				rd.b0_2 bufferedSource = responseBody.n().peek();
				rd.h peekedBuffer = new rd.h();
				bufferedSource.request(4194304L);
				long toRead = Math.min(4194304L, bufferedSource.m.m);
				while (toRead > 0) {
					long read = bufferedSource.d(peekedBuffer, toRead);
					if (read == -1) {
						throw new EOFException();
					}
					toRead -= read;
				}

				ed.w_2 contentType = responseBody.i();
				long contentLength = peekedBuffer.m;
				ed.i0_2 body = new ed.i0_2(contentType, contentLength, peekedBuffer, 0);
				LoginResponse loginResponse = LoginResponse.parse(
						code,
						body.t(),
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
