/*
 * Runs the whole connection on one worker thread: onStartCommand queues runStart or stopVpn,
 * startVpn builds and probes the core, opens the tunnel and starts recovery, and endStart undoes
 * this through tearDown. tearDown also runs at the head of every start, so a repeated start or a
 * router switch replaces the running session instead of stacking a second one. state, sessionId,
 * serverLink and startTimeMillis are volatile because other threads read them while the worker
 * writes them. The enabled flag and epoch of VpnStateMonitor are changed here only under its lock.
 */
package com.lanvonia.vpn.client.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Residential.InternetRecoveryController;
import com.lanvonia.vpn.client.Vpn.TProxyService;

import app.config.LocationGroup;
import app.config.ProxyConfig;
import app.core.AppHelpers;
import app.core.TrimmedSortedList;
import app.core.VpnNotifications;
import app.garderio.BuiltConfig;
import app.garderio.ConfigBuilder;
import app.garderio.CoreController;
import app.probe.UrlProbe;
import app.storage.AppUtils;
import speedtest.Speedtest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's VPN. ACTION_START runs the selected servers in the core behind a balancer (SOCKS 2080,
 * health probe 2081), tests the test URL through it, then opens the tunnel and hands it to
 * tun2socks. States go out on LANVONIA_VPN_SERVICE_BROADCAST_INTENT (extra BROADCAST_STATE): 4081
 * disconnected, 4082 connected, 4083 finding the best server, 4084 no working server, 4085
 * connecting, 4086 disconnecting. Starts and stops run in order on one worker thread.
 */
public class GeneralVpnService extends VpnService {
    public final VpnServiceBinder localBinder = new VpnServiceBinder(this);
    /**
     * Registered with ApiHolder in onCreate and removed in onDestroy, so session events reach this
     * service only between the two.
     */
    public final SessionObserver sessionObserver = new SessionObserver(this, 0);
    /**
     * A single thread runs starts, stops and the final teardown in the order they are queued, so a
     * stop sent while connecting waits for that start to finish or fail.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MockLocationProvider mockLocation;
    public PendingIntent contentIntent;

    /**
     * Starts at 4081 and is written only by setState, so every change is also broadcast.
     */
    public volatile int state = 4081;
    /**
     * Zero, and serverLink empty, except between a successful start and the next tearDown, which
     * resets both.
     */
    public volatile long startTimeMillis;
    public volatile String serverLink = "";
    /** Counts starts; a recovery controller acts only while its session is the connected one. */
    public volatile long sessionId;
    /**
     * The intent of the last ACTION_START, replayed by ACTION_SWITCH_ROUTER; it is set on the main
     * thread before the worker runs the start.
     */
    public Intent lastStart;
    public CoreController core;
    public ParcelFileDescriptor vpnInterface;
    /**
     * Holds the start result that tun2socks reported, so tearDown calls TProxyStopService only
     * after a start that tun2socks reported as running.
     */
    public boolean tunnelRunning;
    public RecoveryMonitor recoveryMonitor;

    /**
     * A session from an earlier start never matches again: a controller made for session 3 reads
     * false once a restart makes sessionId 4, even after state is back at 4082.
     */
    public final boolean isConnected(long session) {
        return state == 4082 && sessionId == session;
    }

    /**
     * Broadcast only to this app's package, and on every call, even when newState equals the
     * current state.
     */
    public final void setState(int newState) {
        state = newState;
        Intent intent = new Intent("LANVONIA_VPN_SERVICE_BROADCAST_INTENT");
        intent.setPackage(getPackageName());
        intent.putExtra("BROADCAST_STATE", newState);
        sendBroadcast(intent);
    }

    /**
     * The same notification id is reused, so later calls replace the text instead of adding a
     * notification; from API 34 on, a foreground service type has to be given.
     */
    public final void showNotification(String text) {
        Notification notification = VpnNotifications.buildVpnNotification(this, text, contentIntent);
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1002, notification);
        }
    }

    /** Sends an action to the kill switch; a refused start is only logged. */
    public final void sendKillSwitch(String action, String reason) {
        Intent intent = new Intent(this, KillSwitchVpnService.class);
        intent.setAction(action);
        intent.putExtra("EXTRA_ARMED", true);
        intent.putExtra("EXTRA_WATCHDOG_DISARM_REASON", reason);
        try {
            startService(intent);
        } catch (RuntimeException e) {
            App.logVpnService("Unable to reach Kill Switch: " + e);
        }
    }

    /**
     * Runs on the worker; tearing down first and incrementing sessionId mean the recovery of the
     * previous start stops counting as connected before the new config is built.
     */
    public final void startVpn(Intent intent) {
        tearDown();
        long session = ++sessionId;
        Gson gson = new Gson();
        // Gson gives null for a missing extra; without the balancer flag, servers.size() then
        // throws, and runStart turns that into 4084.
        ArrayList<ProxyConfig> servers = gson.fromJson(intent.getStringExtra("EXTRA_SERVER_JSON"), new TypeToken<ArrayList<ProxyConfig>>() {}.getType());
        ArrayList<LocationGroup> countries = gson.fromJson(intent.getStringExtra("EXTRA_COUNTRIES_JSON"), new TypeToken<ArrayList<LocationGroup>>() {}.getType());
        // Without the balancer only the first server is used.
        if (!intent.getBooleanExtra("EXTRA_BALANCER_MODE", false) && servers.size() > 1) servers.subList(1, servers.size()).clear();
        setState(4085);
        BuiltConfig config = ConfigBuilder.buildProbeConfig(servers);
        core = new CoreController();
        if (config == null || !core.start(this, config.json)) {
            App.logVpnService("VPN start failed: no server could be started");
            endStart(4084);
            return;
        }
        // With no single server chosen, the balancer searches the whole group.
        if (intent.getBooleanExtra("EXTRA_GLOBAL_SCOPE", false)) setState(4083);
        String testUrl = intent.getStringExtra("EXTRA_TEST_URL");
        if (testUrl != null) {
            try {
                // The probe goes through the core's health port 2081 with a timeout of 5000; any
                // Throwable fails the start with 4084.
                Speedtest.testUrl("127.0.0.1:2081", testUrl, 5000, UrlProbe.detectXhttpMode(config.firstServer, config.json));
            } catch (Throwable e) {
                App.logVpnService("VPN start failed: test URL unreachable: " + e);
                endStart(4084);
                return;
            }
        }
        TrimmedSortedList excluded = new TrimmedSortedList(AppHelpers.isPerAppEnabled(), AppUtils.getString3("disabled_apps", ""));
        vpnInterface = AppUtils.establishVpn(this, new Builder(), excluded, "172.19.0.1", 30, 1500, true);
        // A tunnel failure ends with plain 4081, so it is not reported as having no working
        // server.
        if (vpnInterface == null || !startTunnel(vpnInterface)) {
            App.logVpnService("VPN start failed: the tunnel could not be opened");
            endStart(4081);
            return;
        }
        // The tunnel is up: it primes an enabled kill switch, which hands over to its watchdog.
        if (AppHelpers.isKillSwitchEnabled()) AppHelpers.setKillSwitchPrimed(true);
        if (AppHelpers.isKillSwitchActive()) sendKillSwitch("ACTION_STOP", null);
        // Set only past every failure point, so a failed start leaves the values that tearDown
        // reset.
        serverLink = config.firstServer.link;
        startTimeMillis = System.currentTimeMillis();
        InternetRecoveryController recovery = new InternetRecoveryController();
        recovery.service = this;
        recovery.sessionId = session;
        recovery.vpnBinding = core.snapshot();
        VpnStateMonitor monitor = VpnStateMonitor.INSTANCE;
        // The epoch is bumped under the monitor's lock, so each recovery controller gets a
        // generation above every earlier one; tearDown clears enabled under the same lock.
        synchronized (monitor) {
            monitor.enabled = true;
            recovery.generation = ++monitor.epoch;
        }
        recoveryMonitor = new RecoveryMonitor(this, recovery);
        recoveryMonitor.start();
        if (intent.getBooleanExtra("EXTRA_MOCK_LOCATION", false)) mockLocation.start(countries, config.firstServer.countryId);
        showNotification("Connected");
        // Set last, after recovery has started, so isConnected stays false for the new session
        // until every step of the start is done.
        setState(4082);
    }

    /** Runs a start on the worker; a start that fails in any way ends as one with no working server. */
    public final void runStart(Intent intent) {
        executor.execute(() -> {
            try {
                startVpn(intent);
            } catch (Throwable e) {
                App.logVpnService("VPN start failed: " + e);
                // endStart runs on the same worker, so its teardown finishes before any queued
                // start or stop runs.
                endStart(4084);
            }
        });
    }

    /** Writes the tun2socks config that forwards the tunnel to the core's SOCKS port. */
    public final boolean startTunnel(ParcelFileDescriptor tun) {
        try {
            File file = new File(getCacheDir(), "tproxy.yml");
            FileOutputStream out = new FileOutputStream(file);
            // Port 2080 has to be the balancer's SOCKS port for tunnel traffic to reach the core.
            out.write("tunnel:\n  mtu: 1500\nsocks5:\n  port: 2080\n  address: 127.0.0.1\n  udp: 'udp'\n".getBytes());
            out.close();
            // getFd lends the descriptor number without giving up ownership; vpnInterface still
            // owns it, and tearDown closes it.
            tunnelRunning = TProxyService.TProxyStartService(file.getAbsolutePath(), tun.getFd());
        } catch (Throwable e) {
            App.logVpnService("tun2socks start failed: " + e);
        }
        // After an exception, tunnelRunning keeps its prior value, which the tearDown at the start
        // of startVpn left false.
        return tunnelRunning;
    }

    /** A failed start reports its state, then the service goes back to 4081. */
    public final void endStart(int failedState) {
        // 4081 is skipped here because it is broadcast once after the teardown in any case.
        if (failedState != 4081) setState(failedState);
        tearDown();
        setState(4081);
        // The LAN share goes through the VPN, so it stops with it.
        startService(new Intent(this, ProxyService.class).setAction("ACTION_FORCE_STOP"));
        // stopForeground(true) also removes the notification; stopSelf ends the service unless a
        // client is still bound.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Each part is guarded by a null check or by tunnelRunning and cleared afterwards, so a second
     * call, as from onDestroy after endStart, skips the core, the tunnel and recovery.
     */
    public final void tearDown() {
        if (recoveryMonitor != null) {
            recoveryMonitor.stop();
            recoveryMonitor = null;
            VpnStateMonitor monitor = VpnStateMonitor.INSTANCE;
            synchronized (monitor) {
                monitor.enabled = false;
                monitor.setSignaled(false);
            }
        }
        mockLocation.stop();
        if (tunnelRunning) {
            tunnelRunning = false;
            TProxyService.TProxyStopService();
        }
        // tun2socks has been stopped above, so it never holds the descriptor closed here.
        AppUtils.closeQuietly(vpnInterface);
        vpnInterface = null;
        if (core != null) {
            core.stop();
            core = null;
        }
        startTimeMillis = 0L;
        serverLink = "";
    }

    /**
     * Reasons: 1 the user, 2 revoked, 3 the session ended on the server. Only a revoke leaves the
     * kill switch watching, since it is not a stop the user asked for.
     */
    public final void stopVpn(int reason) {
        App.logVpnService("stop VPN, reason=" + reason);
        // 4086 is broadcast only from the connected state; a stop while connecting goes straight
        // to 4081 once the worker reaches it.
        if (state == 4082) setState(4086);
        if (reason != 2 && AppHelpers.isKillSwitchEnabled()) sendKillSwitch("ACTION_WATCHDOG_DISARM", "stopVpn(" + reason + ")");
        executor.execute(() -> endStart(4081));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        // VpnService answers only the system's own bind; everything else gets the local binder.
        return binder == null ? localBinder : binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        mockLocation = new MockLocationProvider(this);
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ApiHolder.instance.sessionObservers.add(sessionObserver);
    }

    @Override
    public final void onDestroy() {
        ApiHolder.instance.sessionObservers.remove(sessionObserver);
        // Queued before shutdown, so the teardown runs after any pending start; shutdown still
        // runs queued work but takes no new tasks.
        executor.execute(this::tearDown);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        stopVpn(2);
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START".equals(action)) {
            lastStart = intent;
            showNotification("Connecting");
            runStart(intent);
        } else if ("ACTION_STOP".equals(action)) {
            stopVpn(1);
        } else if ("ACTION_SWITCH_ROUTER".equals(action) && state == 4082) {
            // The blocking rules are part of the core config, so the connection is rebuilt.
            runStart(lastStart);
        } else if (state == 4081) {
            // A sticky restart holds no servers to connect to.
            stopSelf(startId);
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }
}
