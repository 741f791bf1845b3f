/*
 * Registers or unregisters a receiver context with the owner's login backoff when run, then asks
 * it to reschedule its refresh.
 */
package com.lanvonia.vpn.client.Api;

import android.content.ContextWrapper;

import app.core.AppHelpers;

public final class ReceiverRegistration implements Runnable {
    public final int mode;
    public final VpnSessionManager owner;
    public final ContextWrapper receiver;

    public ReceiverRegistration(VpnSessionManager owner, ContextWrapper receiver, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 adds the receiver only when both stored username and password are non-empty;
            // any other mode removes it and reschedules regardless of credentials.
            case 0: {
                if (!AppHelpers.getUsername().isEmpty() &&
                    !AppHelpers.getPassword().isEmpty()) {

                    DelayedRefresh backoff = owner.loginBackoff;
                    backoff.pending.add(receiver);
                    backoff.scheduleRefresh();
                }
                break;
            }
            default: {
                DelayedRefresh backoff = owner.loginBackoff;
                backoff.pending.remove(receiver);
                backoff.scheduleRefresh();
            }
        }
    }
}
