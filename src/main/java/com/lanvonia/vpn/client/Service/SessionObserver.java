package com.lanvonia.vpn.client.Service;

/**
 * Entry of VpnSessionManager.sessionObservers: index 0 holds a GeneralVpnService (stopped when the
 * session ends), any other index a BaseVpnActivity (sent back to the splash screen).
 */
public final class SessionObserver {
    public final Object context;
    public final int index;

    public SessionObserver(Object context, int index) {
        this.context = context;
        this.index = index;
    }
}
