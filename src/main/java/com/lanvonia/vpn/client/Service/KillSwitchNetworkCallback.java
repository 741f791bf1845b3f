/*
 * Both callbacks only post the shared networkCheckRunnable, so checks run in order on the main
 * handler and not on the connectivity thread; the network passed in is ignored.
 */
package com.lanvonia.vpn.client.Service;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Registered for VPN-transport networks while watching. Any change runs the network check at once
 * on the main handler, which rescans the transports.
 */
public final class KillSwitchNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final KillSwitchVpnService service;

    public KillSwitchNetworkCallback(KillSwitchVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.handler.post(service.networkCheckRunnable);
    }

    @Override
    public void onLost(Network network) {
        service.handler.post(service.networkCheckRunnable);
    }
}
