/*
 * Handles the Retrofit result of a login request and turns it into an account status post, session
 * changes and calls on a StatusListener. The constructor captures the session generation and
 * credentials the request was sent with, and isCurrent compares them with the live values so that
 * answers to a superseded login are dropped. Both outcome methods end by calling
 * owner.resetLoginState in finally, whatever path they take.
 */
package com.lanvonia.vpn.client.Api;

import java.util.Objects;

import java.io.IOException;

import app.tasks.AccountResultTask;

import app.core.AppCache;
import app.core.AppHelpers;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;
import okhttp3.ResponseBody;

public final class LoginCallback implements Callback {
    public final VpnSessionManager owner;
    public final long version;
    public final String keyA;
    public final String keyB;
    public final String keyC;
    public final String keyD;
    public final StatusListener retryPolicy;

    public LoginCallback(VpnSessionManager owner, long version, String keyA, String keyB, String keyC,
        String keyD, StatusListener retryPolicy) {
        this.owner = owner;
        this.version = version;
        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
        this.keyD = keyD;
        this.retryPolicy = retryPolicy;
    }

    /**
     * True only when generation, username, password and device token all still match; keyC uses
     * Objects.equals, so a null token matches a null token.
     */
    public final boolean isCurrent() {
        long generation = AppHelpers.sessionGeneration;
        String username = AppHelpers.getUsername();
        String password = AppHelpers.getPassword();
        String deviceToken = AppHelpers.getOrCreateDeviceToken();
        return version == generation
            && keyA.equals(username)
            && keyB.equals(password)
            && Objects.equals(keyC, deviceToken);
    }

    @Override
    public final void onFailure(Call call, Throwable error) {
        VpnSessionManager owner = this.owner;
        StatusListener retryPolicy = this.retryPolicy;
        try {
            if (isCurrent()) {
                AppCache.post(new AccountResultTask(0, 2, "network_error", error));
                if (retryPolicy.isCancelled()) {
                    retryPolicy.onFinished();
                }
            }
        } finally {
            owner.resetLoginState();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        StatusListener retryPolicy = this.retryPolicy;
        VpnSessionManager owner = this.owner;
        try {
            okhttp3.Response raw = response.raw();
            int statusCode = raw.code();
            ResponseBody body = raw.isSuccessful() ? (ResponseBody) response.body() : response.errorBody();
            // The body is read before the staleness check, so it is consumed even when the result
            // is then discarded; a missing body parses as an empty string.
            String safeBody = body == null ? "" : body.string();
            LoginResponse parsed = LoginResponse.parse(statusCode, safeBody, keyD);
            int kind = parsed.kind;
            if (!isCurrent()) {
                return;
            }
            // Kind 2 maps to invalid, 1 to valid and any other kind to http_error.
            String status = kind == 2 ? "invalid" : kind == 1 ? "valid" : "http_error";
            AppCache.post(new AccountResultTask(statusCode, 2, status, null));
            // Invalid credentials end the session whatever the listener state; the listener hears
            // of it only when isCancelled returns true.
            if (kind == 2) {
                VpnSessionManager.endSession(owner);
                if (retryPolicy.isCancelled()) {
                    retryPolicy.onProgress(kind);
                }
                return;
            }
            if (!retryPolicy.isCancelled()) {
                return;
            }
            // The payload is saved as the server list only for kind 1, before the listener is
            // notified.
            if (kind == 1) {
                VpnSessionManager.saveServerList(owner, (String) parsed.payload);
            }
            retryPolicy.onProgress(kind);
        } catch (IOException | RuntimeException discarded) {
            if (isCurrent() && retryPolicy.isCancelled()) {
                retryPolicy.onFinished();
            }
        } finally {
            owner.resetLoginState();
        }
    }
}
