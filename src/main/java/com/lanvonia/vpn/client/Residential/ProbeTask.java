/*
 * Runs the subscription fetch on whatever thread executes this task, then posts the outcome to the
 * owner's main handler as a ResultDispatch. That is kind 0 with the FetchResult, or kind 1 with
 * the exception. The token and key travel along so the main thread can discard stale answers.
 */
package com.lanvonia.vpn.client.Residential;

import android.os.Handler;
import core.FetchResult;
import app.messaging.ConfigHolder;

public final class ProbeTask implements Runnable {
    public final ResidentialManager owner;
    public final ConfigHolder request;
    public final long token;
    public final String key;

    public ProbeTask(ResidentialManager owner, ConfigHolder request, long token, String key) {
        this.owner = owner;
        this.request = request;
        this.token = token;
        this.key = key;
    }

    @Override
    public final void run() {
        Handler mainHandler = owner.mainHandler;
        try {
            FetchResult result = request.fetchSubscription();
            mainHandler.post(new ResultDispatch(owner, token, key, request, result, 0));
        } catch (Exception e) {
            mainHandler.post(new ResultDispatch(owner, token, key, request, e, 1));
        }
    }
}
