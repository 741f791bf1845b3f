package com.lanvonia.vpn.client.Service;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Whether the running tunnel is waiting for internet. The tunnel's InternetRecoveryController sets
 * it for the connection whose generation equals epoch while enabled; listeners (the Connected
 * screen's test button) run on every change.
 */
public final class VpnStateMonitor {
    public static final VpnStateMonitor INSTANCE = new VpnStateMonitor();
    public final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    public volatile boolean waitingForInternet;
    public boolean enabled;
    public long epoch;

    public void setSignaled(boolean signaled) {
        if (waitingForInternet == signaled) return;
        waitingForInternet = signaled;
        for (Runnable listener : listeners) listener.run();
    }
}
