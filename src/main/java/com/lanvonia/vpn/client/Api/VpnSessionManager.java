/*
 * Keeps the account session: a shared OkHttp client whose failover reacts only to IO errors and
 * server errors, a Retrofit ApiService cached per base URL, and observer sets notified on server
 * list saves and session end. Login work runs on the main thread, allows one attempt at a time
 * through loginInProgress, and sends fetchServerList through a per-call client whose failover also
 * checks the login body. resetLoginState clears that flag and replays a reconnect requested in the
 * meantime. resolveApiBaseUrl chooses the host that every Retrofit instance targets.
 */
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
import logging.StateChecks;
import app.core.AppCache;
import app.core.AppHelpers;
import helpers.Notifications;
import listeners.DefaultStatusListener;
import model.ApiResult;
import app.storage.AppUtils;
import app.activity.BaseVpnActivity;

import java.util.Objects;

import java.io.IOException;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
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
	public final OkHttpClient httpClient;
	@NonNull
	public final ParallelDnsResolver dnsResolver;
	@NonNull
	public final Object lock = new Object();
	/**
	 * Set by a successful compareAndSet in login and cleared by resetLoginState, so a second login
	 * started while one runs returns immediately.
	 */
	@NonNull
	public final AtomicBoolean loginInProgress = new AtomicBoolean();
	/**
	 * Records a reconnect that must run after the current login; login with reconnect true and
	 * endSession clear it.
	 */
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
					ParallelDnsResolver.newServer("Google", AppUtils.getString3("dns_google", "127.0.0.1:53")),
					ParallelDnsResolver.newServer("Yandex", AppUtils.getString3("dns_yandex", "127.0.0.1:53")),
					ParallelDnsResolver.newServer("Cloudflare", AppUtils.getString3("dns_cloudflare", "127.0.0.1:53")),
					ParallelDnsResolver.newServer("AdGuard", AppUtils.getString3("dns_adguard", "127.0.0.1:53"))
			), new ActionConsumer(0), new ClockSource(2));
		} catch (UnknownHostException e) {
			Logger.report(e);
			throw null;
		}
		loginBackoff = new DelayedRefresh(new ClockSource(0), new ClockSource(1), new MultiDispatcher(12, this), new app.tasks.PayloadTask(8, this), App.idleTimeoutMillis);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// This failover interceptor has no device id, so responses below 500 pass without body
		// inspection; login builds its own client with the UUID instead.
		builder.addInterceptor(new ApiFailoverInterceptor(null));
		builder.connectTimeout(60L, TimeUnit.SECONDS);
		builder.followSslRedirects(false);
		builder.retryOnConnectionFailure(false);
		httpClient = builder.build();
	}

	/**
	 * Persists the server list and its save time, then runs each observer; a RuntimeException from
	 * one observer is logged and the rest still run.
	 */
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

	/**
	 * Works in a fixed order. Observers with index 0 stop the VPN as GeneralVpnService first. Then
	 * country refresh, stored login and residential state are reset and notification 1001 is
	 * posted. Only after that do the other observers end their session as BaseVpnActivity. Each
	 * step's RuntimeException is logged without stopping later steps, and iterating the
	 * CopyOnWriteArraySet walks a snapshot.
	 */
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
		AppHelpers.logout();
		ResidentialManager.INSTANCE.onVpnStateChanged(null);
		try {
			// FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT
			// alone.
			int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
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

	/**
	 * Calls from other threads are reposted to mainHandler, so the rest of the method runs on the
	 * main thread.
	 */
	public final void login(@NonNull StatusListener listener, boolean reconnect) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> login(listener, reconnect));
			return;
		}

		// The captured generation lets the failure path below finish the listener only if no
		// logout or new session happened in between.
		long generation = AppHelpers.sessionGeneration;
		String username = AppHelpers.getUsername();
		String password = AppHelpers.getPassword();
		String token = AppHelpers.getOrCreateDeviceToken();
		if (username.isEmpty() || password.isEmpty() || !listener.isCancelled()) {
			if (reconnect) reconnectPending.set(false);
			new IOException("Stored account credentials unavailable");
			listener.onFinished();
			return;
		}
		if (!loginInProgress.compareAndSet(false, true)) return;

		if (reconnect) reconnectPending.set(false);
		// Restart the backoff window for this login attempt
		DelayedRefresh backoff = loginBackoff;
		// If the session generation changed since the last login, the backoff adopts it first;
		// either way, the deadline becomes now plus delayMillis before the refresh is scheduled.
		long currentGeneration = AppHelpers.sessionGeneration;
		if (currentGeneration != backoff.lastCounter) {
			backoff.lastCounter = currentGeneration;
			backoff.deadline = SystemClock.elapsedRealtime();
		}
		backoff.deadline = SystemClock.elapsedRealtime() + backoff.delayMillis;
		backoff.scheduleRefresh();
		AppCache.post(new app.tasks.AccountResultTask(0, 2, "started", null));
		String uuid = AppHelpers.getOrCreateUuid();
		try {
			OkHttpClient.Builder builder = httpClient.newBuilder();
			// Clearing drops the shared client's null-device interceptor, so the login client's
			// one application interceptor carries the UUID, and an invalid login body or state 3
			// triggers a host switch.
			builder.interceptors().clear();
			builder.addInterceptor(new ApiFailoverInterceptor(uuid));
			builder.connectTimeout(60L, TimeUnit.SECONDS);
			builder.retryOnConnectionFailure(false);
			OkHttpClient client = builder.build();

			Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
			retrofitBuilder.baseUrl(resolveApiBaseUrl());
			retrofitBuilder.addConverterFactory(GsonConverterFactory.create(new com.google.gson.Gson()));
			retrofitBuilder.client(client);
			// Callbacks run on the main thread, as Retrofit does by default on Android.
			retrofitBuilder.callbackExecutor(mainHandler::post);
			((ApiService) retrofitBuilder.build().create(ApiService.class))
					.fetchServerList(
							username,
							password,
							uuid,
							AppHelpers.getDeviceModel(),
							token,
							2)
					.enqueue(new LoginCallback(this, generation, username, password, token, uuid, listener));
		} catch (RuntimeException e) {
			// A RuntimeException while building or enqueuing releases loginInProgress, which can
			// also start a pending reconnect.
			resetLoginState();
			if (generation == AppHelpers.sessionGeneration && listener.isCancelled()) listener.onFinished();
		}
	}

	/**
	 * Uses the cached shared-client service, so only IO errors and server errors cause failover;
	 * the returned Call lets the caller cancel the enqueued request.
	 */
	@NonNull
	public final Call removeDeviceToken(@NonNull String username, @NonNull String password, @NonNull String deviceName, @NonNull String deviceToken, @NonNull ApiCallback callback) {
		App.logKillSwitch("removing device token for username:" + username);
		Call<ApiResult> call = getApiService().removeToken(username, password, AppHelpers.getOrCreateUuid(), deviceName, deviceToken);
		call.enqueue(new Dispatcher(11, callback));
		return call;
	}

	/**
	 * If a reconnect was requested, the flag is set again before login runs with reconnect true,
	 * and that login clears it unless another login is already in progress.
	 */
	public final void resetLoginState() {
		loginInProgress.set(false);
		if (reconnectPending.getAndSet(false)) {
			reconnectPending.set(true);
			login(new DefaultStatusListener(8), true);
		}
	}

	/**
	 * Double-checked caching: the unlocked read returns the current service when the base URL is
	 * unchanged. Otherwise it rechecks under lock and builds a new service on the shared client,
	 * for example after a stored API URL expires and the default host takes over.
	 */
	@NonNull
	public final ApiService getApiService() {
		String baseUrl = resolveApiBaseUrl();
		ApiService service = apiService;
		if (service != null && baseUrl.equals(apiBaseUrl)) return service;

		synchronized (lock) {
			service = apiService;
			if (service != null && baseUrl.equals(apiBaseUrl)) return service;
			Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
			retrofitBuilder.baseUrl(baseUrl);
			retrofitBuilder.addConverterFactory(GsonConverterFactory.create(new com.google.gson.Gson()));
			OkHttpClient client = httpClient;
			Objects.requireNonNull(client, "client == null");
			retrofitBuilder.client(client);
			retrofitBuilder.callbackExecutor(mainHandler::post);
			service = (ApiService) retrofitBuilder.build().create(ApiService.class);
			apiBaseUrl = baseUrl;
			apiService = service;
			App.logKillSwitch("API Retrofit initialized for base URL:" + baseUrl);
			return service;
		}
	}

	/**
	 * A stored URL counts only if its timestamp is nonzero and less than 172800000 ms (48 hours)
	 * old: one saved 47 hours ago is used, one saved 49 hours ago is ignored. An unparsable or
	 * non-HTTPS choice falls back to apiHosts[0]; if that is not HTTPS either, StateChecks.raise
	 * is called and null is returned.
	 */
	@Nullable
	public static String resolveApiBaseUrl() {
		long timestamp = AppUtils.getLong2("current_api_url_time_stamp", 0L);
		String cachedUrl = timestamp == 0 || timestamp + 172800000L <= System.currentTimeMillis() ? null : AppUtils.getString3("current_api_url", null);
		HttpUrl apiUrl;
		if (cachedUrl != null) {
			try {
				apiUrl = HttpUrl.get(cachedUrl);
			} catch (IllegalArgumentException e) {
				apiUrl = null;
			}
		} else {
			apiUrl = null;
		}
		if (apiUrl == null || !apiUrl.isHttps()) {
			String defaultUrl = ApiFailoverInterceptor.apiHosts[0];
			HttpUrl defaultApiUrl = null;
			try {
				defaultApiUrl = HttpUrl.get(defaultUrl);
			} catch (IllegalArgumentException e) {
			}
			apiUrl = defaultApiUrl;
		}
		if (apiUrl == null || !apiUrl.isHttps()) {
			StateChecks.raise("No HTTPS API base URL is configured");
			return null;
		}
		return apiUrl.toString();
	}
}
