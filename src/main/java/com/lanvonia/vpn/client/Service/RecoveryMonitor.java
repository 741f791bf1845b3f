package com.lanvonia.vpn.client.Service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.tasks.PayloadTask;

import com.lanvonia.vpn.client.Residential.InternetRecoveryController;

import timing.Scheduler;

/**
 * Watches the network under the tunnel while it is up; each check (PayloadTask case 12) runs every 15 s.
 * This app is outside its own tunnel, so its default network is the underlying one, and losing it
 * marks internetLost for the next check.
 */
public final class RecoveryMonitor extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivity;
    public final InternetRecoveryController listener;
    public final Scheduler scheduler = new Scheduler();
    public volatile boolean stopped;
    public volatile boolean internetLost;
    public boolean online = true;
    public boolean recoveryPending;
    public int failures;
    public long generation;

    public RecoveryMonitor(Context context, InternetRecoveryController listener) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    public final void start() {
        try {
            connectivity.registerDefaultNetworkCallback(this);
        } catch (RuntimeException e) {
            listener.log("network callback unavailable: " + e);
        }
        scheduler.schedule(new PayloadTask(12, this), 15_000L);
    }

    public final void stop() {
        stopped = true;
        try {
            connectivity.unregisterNetworkCallback(this);
        } catch (RuntimeException ignored) {
            // Never registered.
        }
        scheduler.shutdown();
    }

    @Override
    public void onLost(Network network) {
        internetLost = true;
    }

    /** True when the underlying network is validated as reaching the internet. */
    public final boolean hasInternet() {
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
