package com.lanvonia.vpn.client.Api;

import android.content.ContextWrapper;

import app.core.AppHelpers;

public final class ReceiverRegistration implements Runnable {
    public final int mode;
    public final LoginManager owner;
    public final ContextWrapper receiver;

    public ReceiverRegistration(LoginManager owner, ContextWrapper receiver, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Mode 0 adds the receiver only when both username and password are non-empty. Any other
        // mode removes it. Both paths refresh the backoff afterwards.
        switch (mode) {
            case 0: {
                if (!AppHelpers.getUsername().isEmpty() &&
                    !AppHelpers.getPassword().isEmpty()) {

                    LoginBackoff backoff = owner.loginBackoff;
                    backoff.pendingReceivers.add(receiver);
                    backoff.refresh();
                }
                break;
            }
            default: {
                LoginBackoff backoff = owner.loginBackoff;
                backoff.pendingReceivers.remove(receiver);
                backoff.refresh();
            }
        }
    }
}
