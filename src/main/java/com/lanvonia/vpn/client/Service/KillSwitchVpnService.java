/*
 * A VpnService that keeps the kill switch in one of three modes: off, watchdog or blocking. In
 * watchdog mode it holds a foreground notification, links to the death of a binder token sent by
 * the primary process, and watches networks that use VPN transport. If the primary process dies it
 * switches to blocking, shows "Internet access is blocked" and queues a start task on its
 * single-thread executor. If VPN transport disappears it starts a 30 s grace timer on the
 * main-thread handler. Each mode change is saved to the kill_switch_runtime preferences, so that a
 * sticky restart with a null intent can resume the last mode.
 */
package com.lanvonia.vpn.client.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import com.lanvonia.vpn.client.Api.NamedThreadFactory;
import com.lanvonia.vpn.client.App;
import app.core.AppHelpers;
import app.core.VpnNotifications;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class KillSwitchVpnService extends VpnService {

    /**
     * These ints are also the values saved under the "mode" key of kill_switch_runtime.
     */
    public static final int MODE_OFF = 0;
    private static final int MODE_WATCHDOG = 1;
    private static final int MODE_BLOCKING = 2;

    /**
     * onBind returns this binder only when VpnService's own onBind returns null, that is, for
     * binds other than the system VPN interface.
     */
    public final KillSwitchBinder localBinder = new KillSwitchBinder(this);
    /**
     * Guards vpnInterface, running, blockingActive and startPending, which tearDownVpn and
     * startBlocking update together.
     */
    public final Object lock = new Object();
    public final WatchdogState watchdogState = new WatchdogState();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Because the executor has one thread, a close task queued after a start task always runs
     * after that start task finishes.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Refilled by every hasVpnTransport call and emptied by resetWatchdogState.
     */
    public final HashSet transportNetworks = new HashSet();
    /**
     * Linked with linkToDeath to primaryProcessToken, so it receives notice when the process
     * holding that token dies.
     */
    public final BinderDeathWatcher primaryDeathRecipient = new BinderDeathWatcher(this);
    public final KillSwitchNetworkCallback networkCallback = new KillSwitchNetworkCallback(this);
    public final KillSwitchTask graceExpiryRunnable = new KillSwitchTask(this, 0);
    public final KillSwitchTask networkCheckRunnable = new KillSwitchTask(this, 2);

    /**
     * Taken and set to null under lock by tearDownVpn, which then closes it on the executor.
     */
    public ParcelFileDescriptor vpnInterface;
    public volatile boolean running;
    public boolean callbackRegistered;

    public volatile boolean armed;
    public volatile boolean blockingActive;
    public volatile boolean watchdogActive;
    /**
     * Set when a start task is queued, so that repeated startBlocking calls do not queue a second
     * one.
     */
    public boolean startPending;
    public volatile int mode = MODE_OFF;

    /**
     * An ACTION_DISABLE intent aimed at this service, passed to every kill-switch notification
     * this service builds.
     */
    public PendingIntent disablePendingIntent;
    /**
     * The token received with ACTION_SET_ARMED; its death is what triggers blocking while in
     * watchdog mode.
     */
    public IBinder primaryProcessToken;

    public KillSwitchVpnService() {
        // -1 means no VPN transport loss is being tracked
        watchdogState.lossStartedAt = -1L;
    }

    public final void startBlocking(String reason) {
        // The mode becomes BLOCKING before the timers and the token are dropped, so onPrimaryLost
        // and onTransportLost, which act only in watchdog mode, ignore any late callbacks.
        mode = MODE_BLOCKING;
        resetWatchdogState();
        releasePrimaryToken();
        watchdogActive = false;
        saveMode(MODE_BLOCKING);
        // Blocking needs both the armed flag and VPN consent, because a non-null prepare result
        // means consent is missing. Without them the main process is told to clear its prime and
        // the service shuts down.
        if (!armed || VpnService.prepare(this) != null) {
            App.logKillSwitch("Kill Switch blocking start skipped after " + reason);

            notifyMainProcess("com.lanvonia.vpn.client.action.KILL_SWITCH_CLEAR_PRIME");
            stopProtection();
            stopSelf();
            return;
        }
        App.logKillSwitch("Kill Switch entering blocking mode: " + reason);
        // The foreground notification goes up before the start task is queued, which meets the
        // prompt-startForeground rule for services started with startForegroundService.
        showBlockingNotification();
        synchronized (lock) {
            blockingActive = true;
            // If an interface is already running or a start is already queued, the call only marks
            // blocking as active.
            if (running || startPending) return;
            startPending = true;
        }
        runOnExecutor(new KillSwitchTask(this, 1), "start");
    }

    public final void releasePrimaryToken() {
        IBinder binder = primaryProcessToken;
        primaryProcessToken = null;
        if (binder != null) {
            try {
                binder.unlinkToDeath(primaryDeathRecipient, 0);
            } catch (Throwable th) {
            }
        }
    }

    public final void startWatchdog() {
        if (!armed) {
            stopProtection();
            stopSelf();
            return;
        }
        mode = MODE_WATCHDOG;
        watchdogActive = true;
        saveMode(MODE_WATCHDOG);
        // Passing false closes any blocking interface but keeps the foreground state, so the
        // startForeground below replaces notification 1112 without a gap.
        tearDownVpn(false);
        int sdkInt = Build.VERSION.SDK_INT;
        PendingIntent pendingIntent = disablePendingIntent;
        // From API 34 startForeground must be given a foreground service type; this service uses
        // special use.
        if (sdkInt >= 34) {
            startForeground(1112, VpnNotifications.buildKillSwitchNotification(this, "KILL SWITCH", "Watching LANVONIA VPN for an unexpected stop", pendingIntent), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1112, VpnNotifications.buildKillSwitchNotification(this, "KILL SWITCH", "Watching LANVONIA VPN for an unexpected stop", pendingIntent));
        }
        broadcastState();
        // This call must come after the mode is set to watchdog, because registerNetworkWatch
        // returns early in any other mode.
        registerNetworkWatch();
    }

    public final void runOnExecutor(Runnable runnable, String label) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            App.logKillSwitch("Kill switch " + label + " executor unavailable: " + e);
            Thread thread = new Thread(runnable, "lanvonia-killswitch-" + label + "-fallback");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public final void onPrimaryLost(String reason) {
        // Only watchdog mode reacts, so a second loss notice that arrives after blocking has
        // started is ignored.
        if (mode != MODE_WATCHDOG) return;
        App.logKillSwitch("Kill Switch watchdog detected primary process loss: " + reason);
        if (armed && watchdogActive) {
            if (VpnService.prepare(this) != null) {
                notifyMainProcess("com.lanvonia.vpn.client.action.KILL_SWITCH_CLEAR_PRIME");
                stopProtection();
                stopSelf();
                return;
            }
            startBlocking("primary process loss");
            return;
        }
        stopProtection();
        stopSelf();
    }

    public final void onTransportLost(String reason) {
        if (mode != MODE_WATCHDOG || !armed) return;
        boolean wasClean = !watchdogState.hasLoss();
        long now = SystemClock.elapsedRealtime();
        // Keeping the time of the first loss means later loss reports do not extend the window.
        // For example, a loss at 100000 ms reported again at 110000 ms leaves 20000 ms of grace.
        if (watchdogState.lossStartedAt < 0L) {
            watchdogState.lossStartedAt = now;
        }
        // The log line is written only when watchdogState reported no loss before this call.
        if (wasClean) {
            App.logKillSwitch("Kill Switch watchdog holding protection after VPN transport loss: " + reason);
        }
        scheduleGraceExpiry();
    }

    public final void saveMode(int mode) {
        // commit writes to disk synchronously rather than in the background, so the saved mode is
        // there for a sticky restart even if the process dies right after.
        getSharedPreferences("kill_switch_runtime", MODE_PRIVATE).edit().putInt("mode", mode).commit();
    }

    public final boolean hasVpnTransport(ConnectivityManager connectivityManager) {
        transportNetworks.clear();
        try {
            // Any network with VPN transport counts; if the lookup throws partway through, the
            // networks collected so far still decide the result.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    transportNetworks.add(network);
                }
            }
        } catch (Throwable th) {
            App.logKillSwitch("Unable to inspect VPN transport state: " + th);
        }
        return !transportNetworks.isEmpty();
    }

    public final void scheduleGraceExpiry() {
        // Removing the pending callback first ensures only one expiry is ever queued.
        handler.removeCallbacks(graceExpiryRunnable);
        if (mode != MODE_WATCHDOG || !armed || !watchdogState.hasLoss()) return;
        long now = SystemClock.elapsedRealtime();
        long lossStartedAt = watchdogState.lossStartedAt;
        // Remaining part of the 30 s grace period since the transport loss began
        long expiredTime = lossStartedAt >= 0L ? Math.max(0L, 30000L - Math.max(0L, now - lossStartedAt)) : 30000L;
        handler.postDelayed(graceExpiryRunnable, expiredTime);
    }

    public final void scheduleNetworkCheck() {
        handler.removeCallbacks(networkCheckRunnable);
        if (mode == MODE_WATCHDOG && armed) {
            // Posts a single check 30 s from now and replaces any check already pending.
            handler.postDelayed(networkCheckRunnable, 30000L);
        }
    }

    public final void broadcastState() {
        Intent intent = new Intent("KILL_SWITCH_VPN_SERVICE_BROADCAST_INTENT");
        // setPackage limits delivery of this broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("BROADCAST_RUNNING", running);
        sendBroadcast(intent);
    }

    public final void registerNetworkWatch() {
        // Unregistering any earlier callback first avoids registering the same callback object
        // twice, which ConnectivityManager rejects.
        resetWatchdogState();
        if (mode != MODE_WATCHDOG || !armed) return;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        if (connectivityManager == null) {
            // With no ConnectivityManager there is no way to see the transport, so this case is
            // treated as a loss and starts the grace timer.
            onTransportLost("connectivity manager unavailable");
            scheduleNetworkCheck();
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN).build();
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
            // The flag is set only after registration succeeds, so resetWatchdogState never tries
            // to unregister a callback that was never registered.
            callbackRegistered = true;
        } catch (RuntimeException e) {
            App.logKillSwitch("Unable to register Kill Switch VPN network callback: " + e);
        }
        // The watch starts from the current state: an existing VPN transport clears any loss, and
        // none starts the grace timer.
        if (hasVpnTransport(connectivityManager)) {
            watchdogState.lossStartedAt = -1L;
        } else {
            onTransportLost("no VPN transport at watchdog start");
        }
        scheduleNetworkCheck();
    }

    public final void stopProtection() {
        // The mode is set to off first so that timer and network callbacks arriving during
        // teardown do nothing. Saving off means a sticky restart will stop instead of resuming.
        mode = MODE_OFF;
        resetWatchdogState();
        watchdogActive = false;
        releasePrimaryToken();
        tearDownVpn(true);
        saveMode(MODE_OFF);
    }

    public final void tearDownVpn(boolean clearForeground) {
        ParcelFileDescriptor vpnInterface;
        // The descriptor is swapped out under the lock, so only one caller ever gets it and closes
        // it.
        synchronized (lock) {
            blockingActive = false;
            vpnInterface = this.vpnInterface;
            this.vpnInterface = null;
            running = false;
        }
        if (clearForeground) stopForeground(true);
        broadcastState();
        if (vpnInterface == null) return;
        // The close runs on the executor, after any start task that is still queued.
        runOnExecutor(new app.tasks.PayloadTask(11, vpnInterface), "close");
    }

    public final void resetWatchdogState() {
        handler.removeCallbacks(graceExpiryRunnable);
        handler.removeCallbacks(this.networkCheckRunnable);
        this.watchdogState.lossStartedAt = -1L;
        this.transportNetworks.clear();
        if (!this.callbackRegistered) return;
        // The flag is cleared before unregistering, so a failed unregister is not tried again
        // later.
        this.callbackRegistered = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        if (connectivityManager == null) return;
        try {
            connectivityManager.unregisterNetworkCallback(this.networkCallback);
        } catch (RuntimeException e) {
            App.logKillSwitch("Unable to unregister Kill Switch VPN network callback: " + e);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        IBinder iBind = super.onBind(intent);
        return iBind == null ? localBinder : iBind;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(App.killSwitchChannelName, App.killSwitchChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        this.armed = AppHelpers.isKillSwitchEnabled();
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        if (sdkInt < 23) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent intent = new Intent(this, KillSwitchVpnService.class);
        intent.setAction("ACTION_DISABLE");
        this.disablePendingIntent = PendingIntent.getService(this, 0, intent, flags);
    }

    @Override
    public final void onDestroy() {
        resetWatchdogState();
        releasePrimaryToken();
        // Teardown happens before shutdown because shutdown still runs tasks already queued, such
        // as the close task queued here.
        tearDownVpn(true);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        App.logKillSwitch("Kill Switch VPN revoked; suspending protection until LANVONIA reconnects");
        // Revocation clears the prime in the main process and stops all protection instead of
        // switching to blocking.
        notifyMainProcess("com.lanvonia.vpn.client.action.KILL_SWITCH_CLEAR_PRIME");
        stopProtection();
        stopSelf();
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted a sticky service; armed comes from the
        // preference read in onCreate.
        if (intent == null) {
            // Sticky restart: resume the mode saved before the process died
            SharedPreferences sharedPreferences = getSharedPreferences("kill_switch_runtime", MODE_PRIVATE);
            int mode = sharedPreferences.getInt("mode", MODE_OFF);
            App.logKillSwitch("Kill Switch sticky restart mode=" + mode);
            if (!armed) {
                stopProtection();
                stopSelf(startId);
                return START_NOT_STICKY;
            } else {
                if (mode == MODE_BLOCKING) {
                    if (AppHelpers.isKillSwitchActive()) {
                        startBlocking("sticky blocking restart");
                        // The local mode hides the field here, so this.mode is checked:
                        // startBlocking may have fallen back to off.
                        if (this.mode != MODE_BLOCKING) return START_NOT_STICKY;
                    } else {
                        stopProtection();
                        stopSelf(startId);
                        return START_NOT_STICKY;
                    }
                } else if (mode == MODE_WATCHDOG) {
                    // Resuming the watchdog this way has no primary token, since the field starts
                    // null in a new service instance and only ACTION_SET_ARMED sets it.
                    this.mode = MODE_WATCHDOG;
                    this.watchdogActive = AppHelpers.isKillSwitchActive();
                    if (!this.watchdogActive) {
                        stopProtection();
                        stopSelf(startId);
                        return START_NOT_STICKY;
                    } else {
                        saveMode(MODE_WATCHDOG);
                        int sdkInt = Build.VERSION.SDK_INT;
                        PendingIntent pendingIntent = this.disablePendingIntent;
                        if (sdkInt >= 34) {
                            startForeground(1112, VpnNotifications.buildKillSwitchNotification(this, "KILL SWITCH", "Watching LANVONIA VPN for an unexpected stop", pendingIntent), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                        } else {
                            startForeground(1112, VpnNotifications.buildKillSwitchNotification(this, "KILL SWITCH", "Watching LANVONIA VPN for an unexpected stop", pendingIntent));
                        }
                        broadcastState();
                        registerNetworkWatch();
                        return START_STICKY;
                    }
                } else {
                    stopProtection();
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            }
        } else {
            String action = intent.getAction();
            IBinder binder = null;
            // The main process sends its armed state, a token for its process, and whether its VPN
            // is connected.
            if ("ACTION_SET_ARMED".equals(action)) {
                armed = intent.getBooleanExtra("EXTRA_ARMED", false);
                Bundle bundleExtras = intent.getExtras();
                if (bundleExtras != null) {
                    try {
                        binder = bundleExtras.getBinder("EXTRA_PRIMARY_PROCESS_TOKEN");
                    } catch (Throwable throwable) {
                        App.logKillSwitch("Unable to read primary process token: " + throwable);
                        binder = null;
                    }
                }
                // If the same token arrives again it is not linked a second time; a different
                // token replaces the old link.
                if (binder != null && binder != primaryProcessToken) {
                    releasePrimaryToken();
                    primaryProcessToken = binder;
                    try {
                        binder.linkToDeath(primaryDeathRecipient, 0);
                    } catch (RemoteException remoteException) {
                        primaryProcessToken = null;
                        if (mode == MODE_WATCHDOG) onPrimaryLost("main process token already dead");
                    }
                }
                App.logKillSwitch("Kill Switch watchdog armed state=" + armed);
                if (!armed) {
                    stopProtection();
                    stopSelf(startId);
                    return START_NOT_STICKY;
                } else {
                    boolean primaryConnected = intent.getBooleanExtra("EXTRA_PRIMARY_CONNECTED", false);
                    boolean hasVpnTransport = false;
                    // The watchdog starts only if the primary reports a connection, consent is
                    // held and a VPN-transport network is visible.
                    if (primaryConnected && VpnService.prepare(this) == null) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
                        if (connectivityManager != null && hasVpnTransport(connectivityManager)) {
                            hasVpnTransport = true;
                        }
                        if (hasVpnTransport) {
                            startWatchdog();
                            return START_STICKY;
                        }
                    }
                    // This path goes to off without calling stopProtection, and armed keeps the
                    // value just read from the intent.
                    mode = MODE_OFF;
                    saveMode(MODE_OFF);
                    tearDownVpn(true);
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            } else if ("ACTION_WATCHDOG_DISARM".equals(action)) {
                String extra = intent.getStringExtra("EXTRA_WATCHDOG_DISARM_REASON");
                // An intentional stop of the primary VPN ends protection without blocking.
                App.logKillSwitch("Kill Switch watchdog disarmed for intentional primary stop" + (extra == null ? "" : ": reason=" + extra));
                stopProtection();
                stopSelf(startId);
                return START_NOT_STICKY;
            } else if (!"ACTION_START".equals(action)) {
                if ("ACTION_DISABLE".equals(action)) {
                    App.logKillSwitch("KillSwitchVpnService onStartCommand ACTION_DISABLE");
                    armed = false;
                    Intent stateIntent = new Intent(this, KillSwitchStateReceiver.class);
                    stateIntent.setAction("com.lanvonia.vpn.client.action.KILL_SWITCH_DISABLE");
                    try {
                        // In an ordered broadcast, DisableStateReceiver gets the result on the
                        // main handler only after KillSwitchStateReceiver has turned off the
                        // preference.
                        sendOrderedBroadcast(stateIntent, null, new DisableStateReceiver(this, startId), handler, 0, null, null);
                        return START_NOT_STICKY;
                    } catch (Throwable th) {
                        App.logKillSwitch("Unable to synchronize Kill Switch disable state: " + th);

                        // If the ordered broadcast fails, the service falls back to a plain
                        // broadcast and stops at once.
                        notifyMainProcess("com.lanvonia.vpn.client.action.KILL_SWITCH_DISABLE");
                        stopProtection();
                        stopSelf(startId);
                        return START_NOT_STICKY;
                    }
                } else if (!"ACTION_STOP".equals(action)) {
                    // Any unrecognized action is ignored and does not ask for a sticky restart.
                    return START_NOT_STICKY;
                } else {
                    // ACTION_STOP hands control to the watchdog once the primary VPN is ready.
                    // EXTRA_ARMED falls back to the current armed value when the extra is absent.
                    armed = intent.getBooleanExtra("EXTRA_ARMED", armed);
                    if (!armed) {
                        App.logKillSwitch("Kill Switch handoff ignored: Kill Switch is not armed");
                        stopProtection();
                        stopSelf(startId);
                        return START_NOT_STICKY;
                    } else {
                        App.logKillSwitch("Kill Switch handoff to watchdog after primary VPN became ready");
                        startWatchdog();
                        return START_STICKY;
                    }
                }
            } else {
                boolean restore = intent.getBooleanExtra("EXTRA_RESTORE", false);
                // A start is honoured only while watching or blocking, or when it is a restore
                // from the boot receiver and the kill switch is active; it then forces armed to
                // true.
                if (mode == MODE_WATCHDOG || mode == MODE_BLOCKING || (restore && AppHelpers.isKillSwitchActive())) {
                    armed = true;
                    startBlocking("explicit start");
                    if (mode != MODE_BLOCKING) return START_NOT_STICKY;
                } else {
                    App.logKillSwitch("Kill Switch start ignored: watchdog is not protecting a live VPN");
                    stopProtection();
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            }
        }
        // Only the sticky blocking resume and the ACTION_START paths that stay in blocking mode
        // reach this line.
        return START_STICKY;
    }

    public final void notifyMainProcess(String action) {
        try {
            // The intent names the receiver class directly, so the broadcast goes only to
            // KillSwitchStateReceiver.
            Intent intent = new Intent(this, KillSwitchStateReceiver.class);
            intent.setAction(action);
            sendBroadcast(intent);
        } catch (Throwable th) {
            App.logKillSwitch("Unable to sync Kill Switch preference to main process: " + th);
        }
    }

    public final void showBlockingNotification() {
        int sdkInt = Build.VERSION.SDK_INT;
        PendingIntent pendingIntent = this.disablePendingIntent;
        // It uses the same id 1112 as the watchdog notification, so it replaces that notification
        // in place.
        if (sdkInt >= 34) {
            startForeground(1112, VpnNotifications.buildKillSwitchNotification(this, "Kill Switch active", "Internet access is blocked", pendingIntent), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1112, VpnNotifications.buildKillSwitchNotification(this, "Kill Switch active", "Internet access is blocked", pendingIntent));
        }
    }
}
