/*
 * Main-thread handler for a fetch outcome posted by ProbeTask. Kind 0 passes the FetchResult to
 * ResidentialManager.applyCatalog with the same token, key and request; any other kind treats the
 * payload as the failure.
 */
package com.lanvonia.vpn.client.Residential;

import com.lanvonia.vpn.client.App;

import core.FetchResult;
import app.messaging.ConfigHolder;

public final class ResultDispatch implements Runnable {
    public final String key;
    public final ConfigHolder request;
    public final ResidentialManager owner;
    public final Object payload;
    public final long token;
    public final int kind;

    public ResultDispatch(ResidentialManager owner, long token, String key, ConfigHolder request, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.key = key;
        this.request = request;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ResidentialManager.applyCatalog(owner, token, key, request, (FetchResult) payload);
                break;
            default:
                Exception error = (Exception) payload;
                // The failure is ignored unless the session id, state key and pending job all
                // still match the fetch, so a late error from a replaced request cannot mark the
                // current state stale.
                if (token != owner.sessionId || !owner.stateKey.equals(key) || owner.pendingJob != request) return;
                owner.cancelPendingRefresh();
                // The pending refresh and job are cleared even if the network check fails. Only on
                // a current network is the state marked stale, the error class logged, observers
                // notified and the next refresh scheduled.
                owner.pendingJob = null;
                if (!owner.isNetworkCurrent()) return;
                owner.stale = true;
                App.logKillSwitch("Residential subscription failed: " + error.getClass().getSimpleName());
                owner.notifyObservers();
                owner.scheduleNextRefresh();
        }
    }
}
