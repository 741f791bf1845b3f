/*
 * Dispatches on id to one of three jobs that share state through the service; any id other than 0
 * and 1 runs the network check. Job 1 builds the blocking interface and hands it over under
 * service.lock only while blocking is still wanted, while jobs 0 and 2 decide by whether a VPN
 * transport is present.
 */
package com.lanvonia.vpn.client.Service;

import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;

import com.lanvonia.vpn.client.App;

/**
 * The kill switch's jobs: 0 grace expiry and 2 network check run on the main handler, 1 starts
 * the blocking interface on the executor.
 */
public final class KillSwitchTask implements Runnable {
    public final KillSwitchVpnService service;
    public final int id;

    public KillSwitchTask(KillSwitchVpnService service, int id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public void run() {
        // A null manager counts as no VPN transport: job 0 then blocks if a loss is recorded, and
        // the network check reports a loss; job 1 does not use it.
        ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService("connectivity");
        switch (id) {
            case 0:
                // The 30 s grace is over: a VPN that came back clears the loss, otherwise the
                // watchdog starts blocking.
                if (connectivityManager != null && service.hasVpnTransport(connectivityManager)) {
                    service.watchdogState.lossStartedAt = -1L;
                } else if (service.watchdogState.hasLoss()) {
                    service.startBlocking("VPN transport lost for 30 s");
                }
                return;
            case 1: {
                // The interface routes everything and nobody reads it, so traffic is dropped. This
                // app stays outside it, so the main process can still connect and take over.
                ParcelFileDescriptor tun = null;
                try {
                    tun = service.new Builder().setSession("Kill Switch")
                            .addAddress("10.111.0.1", 32).addRoute("0.0.0.0", 0)
                            .addAddress("fd00:111::1", 128).addRoute("::", 0)
                            .addDisallowedApplication(service.getPackageName()).establish();
                } catch (Throwable e) {
                    App.logKillSwitch("Unable to build Kill Switch interface: " + e);
                }
                // establish returns null when the app is not prepared as a VPN, and an exception
                // also leaves tun null; both are only logged.
                if (tun == null) App.logKillSwitch("Kill Switch interface was not established");
                synchronized (service.lock) {
                    // Cleared in every outcome, so no start stays marked pending after this job.
                    service.startPending = false;
                    // A teardown while the start was queued cleared blockingActive, so the new
                    // interface is closed instead of kept.
                    if (service.blockingActive && tun != null) {
                        service.vpnInterface = tun;
                        service.running = true;
                        // Nulling tun keeps the next step from touching the interface the service
                        // now owns.
                        tun = null;
                    }
                }
                if (tun != null) new app.tasks.PayloadTask(11, tun).run();
                // Broadcast after the lock is released and in every outcome, including a failed
                // build.
                service.broadcastState();
                return;
            }
            default:
                if (connectivityManager != null && service.hasVpnTransport(connectivityManager)) {
                    service.watchdogState.lossStartedAt = -1L;
                    // Drops a pending grace expiry.
                    service.scheduleGraceExpiry();
                } else {
                    service.onTransportLost("no VPN transport at network check");
                }
                // Runs on both branches, so the check keeps repeating whether or not a transport
                // was found.
                service.scheduleNetworkCheck();
        }
    }
}
