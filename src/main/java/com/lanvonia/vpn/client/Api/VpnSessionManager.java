package com.lanvonia.vpn.client.Api;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Residential.ResidentialManager;
import com.lanvonia.vpn.client.Service.GeneralVpnService;
import com.lanvonia.vpn.client.Service.SessionObserver;

import app.callbacks.MultiDispatcher;
import app.probe.CountryRefresher;
import app.dispatch2.Dispatcher;
import logging.Logger;
import app.core.AppCache;
import app.core.AppHelpers;
import helpers.Notifications;
import listeners.DefaultStatusListener;
import model.ApiResult;
import app.storage.AppUtils;
import app.activity.BaseVpnActivity;

import j$.util.Objects;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the active account session and its non-UI consequences.
 */
public final class VpnSessionManager {
	@NonNull
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	@NonNull
	public final ed.a0_2 httpClient;
	@NonNull
	public final ParallelDnsResolver dnsResolver;
	@NonNull
	public final Object lock = new Object();
	@NonNull
	public final AtomicBoolean loginInProgress = new AtomicBoolean();
	@NonNull
	public final AtomicBoolean reconnectPending = new AtomicBoolean();
	@NonNull
	public final DelayedRefresh loginBackoff;
	@NonNull
	public final CopyOnWriteArraySet<Runnable> serverListObservers = new CopyOnWriteArraySet<>();
	@NonNull
	public final CopyOnWriteArraySet<SessionObserver> sessionObservers = new CopyOnWriteArraySet<>();
	@Nullable
	public volatile String apiBaseUrl;
	@Nullable
	public volatile ApiService apiService;

	public VpnSessionManager() {
		try {
			dnsResolver = new ParallelDnsResolver(Arrays.asList(
					ParallelDnsResolver.newServer("Google", new byte[]{}),
					ParallelDnsResolver.newServer("Yandex", new byte[]{}),
					ParallelDnsResolver.newServer("Cloudflare", new byte[]{}),
					ParallelDnsResolver.newServer("AdGuard", new byte[]{})
			), new ActionConsumer(0), new ClockSource(2));
		} catch (UnknownHostException e) {
			Logger.report(e);
			throw null;
		}
		loginBackoff = new DelayedRefresh(new ClockSource(0), new ClockSource(1), new MultiDispatcher(12, this), new androidx.activity.k_2(8, this), App.idleTimeoutMillis);
		ed.z_2 builder = new ed.z_2();
		builder.c.add(new ApiFailoverInterceptor(null));
		builder.v = fd.b_2.b("timeout", 60L, TimeUnit.SECONDS);
		builder.i = false;
		builder.f = false;
		httpClient = new ed.a0_2(builder);
	}

	public static void saveServerList(@NonNull VpnSessionManager manager, @NonNull String data) {
		AppUtils.putString(AppHelpers.loginKey("data"), data);
		AppUtils.putLong(AppHelpers.loginKey("data_time"), new Date().getTime());
		for (Runnable runnable : manager.serverListObservers) {
			try {
				runnable.run();
			} catch (RuntimeException e) {
				App.logKillSwitch("Server list observer failed: " + e.getClass().getSimpleName());
			}
		}
	}

	public static void endSession(@NonNull VpnSessionManager manager) {
		manager.reconnectPending.set(false);
		CopyOnWriteArraySet<SessionObserver> observers = manager.sessionObservers;
		for (SessionObserver observer : observers) {
			try {
				switch (observer.index) {
					case 0:
						((GeneralVpnService) observer.context).stopVpn(3);
						break;
					default:
						break;
				}
			} catch (RuntimeException e) {
				App.logKillSwitch("Session stop observer failed: " + e.getClass().getSimpleName());
			}
		}
		CountryRefresher.INSTANCE.reset();
		AppHelpers.clearSession();
		ResidentialManager.INSTANCE.update(null);
		try {
			int flags = Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728;
			PendingIntent activity = PendingIntent.getActivity(App.instance, 0, new Intent(App.instance, SplashActivity.class),
					flags);
			((NotificationManager) App.instance.getSystemService("notification")).notify(1001, Notifications.buildDisconnected(App.instance, activity));
		} catch (RuntimeException e) {
			App.logKillSwitch("Session notification unavailable: " + e.getClass().getSimpleName());
		}
		for (SessionObserver observer : observers) {
			try {
				switch (observer.index) {
					case 0:
						break;
					default:
						((BaseVpnActivity) observer.context).endSession();
				}
			} catch (RuntimeException e) {
				App.logKillSwitch("Session end observer failed: " + e.getClass().getSimpleName());
			}
		}
	}

	public final void login(@NonNull StatusListener listener, boolean reconnect) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> login(listener, reconnect));
			return;
		}

		long generation = AppHelpers.sessionGeneration;
		String username = AppHelpers.getUsername();
		String password = AppHelpers.getPassword();
		String token = AppHelpers.getOrCreateDeviceToken();
		if (username.isEmpty() || password.isEmpty() || !listener.isActive()) {
			if (reconnect) reconnectPending.set(false);
			new IOException("Stored account credentials unavailable");
			listener.onFinished();
			return;
		}
		if (!loginInProgress.compareAndSet(false, true)) return;

		if (reconnect) reconnectPending.set(false);
		// Restart the backoff window for this login attempt
		DelayedRefresh backoff = loginBackoff;
		long currentGeneration = AppHelpers.sessionGeneration;
		if (currentGeneration != backoff.generation) {
			backoff.generation = currentGeneration;
			backoff.deadline = SystemClock.elapsedRealtime();
		}
		backoff.deadline = SystemClock.elapsedRealtime() + backoff.delayMillis;
		backoff.schedule();
		AppCache.publish(new androidx.activity.m_2(0, 2, "started", null));
		String uuid = AppHelpers.getOrCreateUuid();
		try {
			ed.z_2 builder = httpClient.a();
			builder.c.clear();
			builder.c.add(new ApiFailoverInterceptor(uuid));
			builder.v = fd.b_2.b("timeout", 60L, TimeUnit.SECONDS);
			builder.f = false;
			ed.a0_2 client = new ed.a0_2(builder);

			b9.t_2 retrofitBuilder = new b9.t_2(19);
			retrofitBuilder.d(resolveApiBaseUrl());
			retrofitBuilder.b(new wd.a_2(new com.google.gson.c_2()));
			retrofitBuilder.l = client;
			((ApiService) retrofitBuilder.e().j(ApiService.class))
					.fetchServerList(
							username,
							password,
							uuid,
							AppHelpers.getDeviceModel(),
							token,
							2)
					.h(new LoginCallback(this, generation, username, password, token, uuid, listener));
		} catch (RuntimeException e) {
			resetLoginState();
			if (generation == AppHelpers.sessionGeneration && listener.isActive()) listener.onFinished();
		}
	}

	@NonNull
	public final vd.d_2 removeDeviceToken(@NonNull String username, @NonNull String password, @NonNull String deviceName, @NonNull String deviceToken, @NonNull ApiCallback callback) {
		App.logKillSwitch("removing device token for username:" + username);
		vd.d_2<ApiResult> call = getApiService().removeToken(username, password, AppHelpers.getOrCreateUuid(), deviceName, deviceToken);
		call.h(new Dispatcher(11, callback));
		return call;
	}

	public final void resetLoginState() {
		loginInProgress.set(false);
		if (reconnectPending.getAndSet(false)) {
			reconnectPending.set(true);
			login(new DefaultStatusListener(8), true);
		}
	}

	@NonNull
	public final ApiService getApiService() {
		String baseUrl = resolveApiBaseUrl();
		ApiService service = apiService;
		if (service != null && baseUrl.equals(apiBaseUrl)) return service;

		synchronized (lock) {
			service = apiService;
			if (service != null && baseUrl.equals(apiBaseUrl)) return service;
			b9.t_2 retrofitBuilder = new b9.t_2(19);
			retrofitBuilder.d(baseUrl);
			retrofitBuilder.b(new wd.a_2(new com.google.gson.c_2()));
			ed.a0_2 client = httpClient;
			Objects.requireNonNull(client, "client == null");
			retrofitBuilder.l = client;
			service = (ApiService) retrofitBuilder.e().j(ApiService.class);
			apiBaseUrl = baseUrl;
			apiService = service;
			App.logKillSwitch("API Retrofit initialized for base URL:" + baseUrl);
			return service;
		}
	}

	@Nullable
	public static String resolveApiBaseUrl() {
		long timestamp = AppUtils.getLong2("current_api_url_time_stamp", 0L);
		String cachedUrl = timestamp == 0 || timestamp + 172800000L <= System.currentTimeMillis() ? null : AppUtils.getString3("current_api_url", null);
		ed.u_2 apiUrl;
		if (cachedUrl != null) {
			try {
				ed.t_2 urlBuilder = new ed.t_2(0);
				urlBuilder.h(null, cachedUrl);
				apiUrl = urlBuilder.b();
			} catch (IllegalArgumentException e) {
				apiUrl = null;
			}
		} else {
			apiUrl = null;
		}
		if (apiUrl == null || !apiUrl.j) {
			String defaultUrl = ApiFailoverInterceptor.apiHosts[0];
			ed.u_2 defaultApiUrl = null;
			try {
				ed.t_2 urlBuilder = new ed.t_2(0);
				urlBuilder.h(null, defaultUrl);
				defaultApiUrl = urlBuilder.b();
			} catch (IllegalArgumentException e) {
			}
			apiUrl = defaultApiUrl;
		}
		if (apiUrl == null || !apiUrl.j) {
			rd.e_2.o("No HTTPS API base URL is configured");
			return null;
		}
		return apiUrl.i;
	}
}
