package com.lanvonia.vpn.client.Api;

import j$.util.Objects;

import java.io.IOException;

import androidx.activity.m_2;

import app.core.AppCache;
import app.core.AppHelpers;

import httpcall.HttpCall;
import httpcall.HttpResponse;
import httpcall.LoginCallbackSpi;
import httpclient.HttpBody;
import httpclient.RawResponse;

/**
 * Outcomes are applied only while the captured generation, username, password and device token
 * still match the current ones.
 */
public final class LoginCallback implements LoginCallbackSpi {
    public final LoginManager owner;
    public final long version;
    public final String keyA;
    public final String keyB;
    public final String keyC;
    public final String keyD;
    public final StatusListener retryPolicy;

    public LoginCallback(LoginManager owner, long version, String keyA, String keyB, String keyC,
        String keyD, StatusListener retryPolicy) {
        this.owner = owner;
        this.version = version;
        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
        this.keyD = keyD;
        this.retryPolicy = retryPolicy;
    }

    public final boolean isCurrent() {
        long generation = AppHelpers.sessionGeneration;
        String username = AppHelpers.getUsername();
        String password = AppHelpers.getPassword();
        String deviceToken = AppHelpers.getOrCreateDeviceToken();
        // keyC may be null, but keyA and keyB must not be.
        return version == generation
            && keyA.equals(username)
            && keyB.equals(password)
            && Objects.equals(keyC, deviceToken);
    }

    @Override
    public final void onFailure(HttpCall call, Throwable error) {
        LoginManager owner = this.owner;
        StatusListener retryPolicy = this.retryPolicy;
        try {
            if (isCurrent()) {
                AppCache.post(new m_2(0, 2, "network_error", error));
                if (retryPolicy.isCancelled()) {
                    retryPolicy.onFinished();
                }
            }
        } finally {
            // Runs on every path, including stale callbacks.
            owner.resetLoginState();
        }
    }

    @Override
    public final void onResponse(HttpCall call, HttpResponse response) {
        StatusListener retryPolicy = this.retryPolicy;
        LoginManager owner = this.owner;
        try {
            RawResponse raw = response.raw;
            int statusCode = raw.code;
            HttpBody body = raw.isSuccessful() ? (HttpBody) response.body : response.errorBody;
            String safeBody = body == null ? "" : body.text();
            // Parsing happens before the staleness check, so parse errors reach the catch below
            // even for stale callbacks.
            LoginResponse parsed = LoginResponse.parse(statusCode, safeBody, keyD);
            int kind = parsed.kind;
            if (!isCurrent()) {
                return;
            }
            // 1 maps to valid, 2 to invalid, and anything else to http_error.
            String status = kind == 2 ? "invalid" : kind == 1 ? "valid" : "http_error";
            AppCache.post(new m_2(statusCode, 2, status, null));
            // Invalid credentials end the session regardless of retryPolicy.isCancelled().
            if (kind == 2) {
                LoginManager.endSession(owner);
                if (retryPolicy.isCancelled()) {
                    retryPolicy.onProgress(kind);
                }
                return;
            }
            // The remaining steps run only when isCancelled() returns true.
            if (!retryPolicy.isCancelled()) {
                return;
            }
            if (kind == 1) {
                LoginManager.saveServerList(owner, (String) parsed.payload);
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
