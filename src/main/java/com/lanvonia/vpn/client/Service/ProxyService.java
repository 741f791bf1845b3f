/*
 * Runs the Garderio share proxy as a foreground service, with a CoreController started from
 * ShareConfig.get(). Clients bind to get the ProxyBinder created in onCreate. startShareProxy and
 * stopShareProxy are synchronized and rely on the running flag, so starting twice or stopping when
 * already stopped does nothing extra. ACTION_FORCE_STOP stops the proxy and ends the service;
 * onDestroy stops the proxy too.
 */
package com.lanvonia.vpn.client.Service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.App;
import app.core.VpnNotifications;
import app.garderio.CoreController;
import app.garderio.ShareConfig;

public class ProxyService extends Service {
    public boolean running;
    public ProxyBinder localBinder;
    public CoreController shareServer;
    public PendingIntent contentIntent;

    public final synchronized void startShareProxy() {
        // While the proxy runs, further start calls do nothing.
        if (this.running) {
            return;
        }
        CoreController controller = new CoreController();
        boolean started = controller.start(this, ShareConfig.get());
        // If the controller fails to start, nothing is stored, no notification is posted and
        // running stays false.
        if (!started) {
            App.logVpnService("Unable to start Garderio share proxy");
            return;
        }
        // The controller is stored and the foreground notification posted only after a successful
        // start, and running is set last.
        this.shareServer = controller;
        int sdkInt = Build.VERSION.SDK_INT;
        PendingIntent pendingIntent = this.contentIntent;
        // From API 34 startForeground must be given a foreground service type; this service uses
        // special use.
        if (sdkInt >= 34) {
            startForeground(1112, VpnNotifications.buildProxyShareNotification(this, pendingIntent), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1112, VpnNotifications.buildProxyShareNotification(this, pendingIntent));
        }
        this.running = true;
    }

    public final synchronized void stopShareProxy() {
        // The call also works when the proxy is stopped: it still drops the foreground state, but
        // logs only if the proxy was running before.
        boolean wasRunning = this.running;
        this.running = false;
        stopForeground(true);
        CoreController controller = this.shareServer;
        if (controller != null) {
            controller.stop();
            this.shareServer = null;
        }
        if (wasRunning) {
            App.logKillSwitch("stop Garderio proxy share server");
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returns the binder created once in onCreate, so it is null for any bind that arrives
        // before onCreate has run.
        return this.localBinder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.localBinder = new ProxyBinder(this);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT < 23) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent intent = new Intent(this, SplashActivity.class);
        // Tapping the share notification opens SplashActivity.
        this.contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
    }

    @Override
    public final void onDestroy() {
        stopShareProxy();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // On a sticky restart the service stays alive but does not start the proxy again.
            return Service.START_STICKY;
        }
        String action = intent.getAction();
        // Any action other than ACTION_FORCE_STOP leaves the proxy as it is.
        if ("ACTION_FORCE_STOP".equals(action)) {
            stopShareProxy();
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        return Service.START_STICKY;
    }
}
