/*
 * Serves as both the death recipient and the task it posts, so the binder thread only queues work
 * and onPrimaryLost always runs on the thread of service.handler.
 */
package com.lanvonia.vpn.client.Service;

import android.os.IBinder;

/**
 * Linked to the main process's token. Its death arrives on a binder thread and is handed to the
 * service's main handler.
 */
public final class BinderDeathWatcher implements IBinder.DeathRecipient, Runnable {
    public final KillSwitchVpnService service;

    public BinderDeathWatcher(KillSwitchVpnService service) {
        this.service = service;
    }

    @Override
    public void binderDied() {
        service.handler.post(this);
    }

    @Override
    public void run() {
        service.onPrimaryLost("main process died");
    }
}
