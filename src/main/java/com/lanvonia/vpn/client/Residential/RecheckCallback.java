/*
 * Refresh callback that reschedules the owner's scan. If the scan it was built for is still
 * active, the session id is unchanged and the network is current, it removes any queued
 * scanRunnable and posts it again 32 ms later.
 */
package com.lanvonia.vpn.client.Residential;

import android.os.Handler;
import probe.ProbeSession;
import app.probe.RefreshCallback;

public final class RecheckCallback implements RefreshCallback {
    public final ResidentialManager owner;
    public final long token;
    public final ProbeSession expectedRequest;

    public RecheckCallback(ResidentialManager owner, ProbeSession expectedRequest, long token) {
        this.owner = owner;
        this.expectedRequest = expectedRequest;
        this.token = token;
    }

    @Override
    public final void onRefresh() {
        app.tasks.PayloadTask scanRunnable = owner.scanRunnable;
        Handler handler = owner.mainHandler;
        if (owner.activeScan != expectedRequest || token != owner.sessionId || !owner.isNetworkCurrent()) return;
        // Removing first means repeated refreshes within the delay collapse into one run of the
        // scan.
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, 32L);
    }
}
