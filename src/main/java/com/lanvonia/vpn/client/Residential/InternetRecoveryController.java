/*
 * Relays VPN connectivity events to a CoreHandle by calling methods by name. Each method first
 * checks that the GeneralVpnService in service still reports sessionId as connected; if not, it
 * does nothing or returns false. Core calls are skipped while the handle is silent. The fields are
 * untyped and cast on use, so service and vpnBinding must hold a GeneralVpnService and a
 * CoreHandle before any call.
 */
package com.lanvonia.vpn.client.Residential;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Service.GeneralVpnService;
import com.lanvonia.vpn.client.Service.VpnStateMonitor;

import app.garderio.CoreHandle;

public final class InternetRecoveryController {
    public Object service;
    public long sessionId;
    public Object detail;
    public Object vpnBinding;
    public long generation;

    public boolean probeMainPath(int requestId) {
        GeneralVpnService vpnService = (GeneralVpnService) service;
        long token = sessionId;
        if (!vpnService.isConnected(token)) return false;
        CoreHandle handle = (CoreHandle) vpnBinding;
        // The result is true only if the core returns exactly Boolean.TRUE for confirmMainPath
        // with the request id widened to long; a null or non-Boolean reply counts as false.
        if (handle.silent || !Boolean.TRUE.equals(handle.invokeMethod("confirmMainPath", new Class<?>[]{long.class}, (long) requestId)))
            return false;
        // silent is read again after the call, so a handle that went silent during confirmation
        // still yields false.
        return !handle.silent;
    }

    public void onStateChanged(boolean internetAvailable, long mainSocketFd) {
        GeneralVpnService vpnService = (GeneralVpnService) service;
        long token = sessionId;
        if (!vpnService.isConnected(token)) return;
        CoreHandle handle = (CoreHandle) vpnBinding;
        if (!handle.silent)
            handle.invokeMethod("setInternetAvailable", new Class<?>[]{boolean.class, long.class}, internetAvailable, mainSocketFd);
        // The monitor is signaled when internet is lost. This happens under its lock, and only
        // when it is enabled and its epoch equals this controller's generation, so a controller
        // from an earlier connection cannot change it.
        long currentConnection = generation;
        VpnStateMonitor monitor = VpnStateMonitor.INSTANCE;
        synchronized (monitor) {
            if (monitor.enabled && currentConnection == monitor.epoch)
                monitor.setSignaled(!internetAvailable);
        }
    }

    public void log(String message) {
        GeneralVpnService vpnService = (GeneralVpnService) service;
        long token = sessionId;
        if (vpnService.isConnected(token)) App.logVpnService("InternetRecovery: " + message);
    }

    public void requestRecovery() {
        GeneralVpnService vpnService = (GeneralVpnService) service;
        long token = sessionId;
        if (!vpnService.isConnected(token)) return;
        CoreHandle handle = (CoreHandle) vpnBinding;
        if (!handle.silent) handle.invokeMethod("requestMainRecovery", new Class<?>[0]);
    }
}
