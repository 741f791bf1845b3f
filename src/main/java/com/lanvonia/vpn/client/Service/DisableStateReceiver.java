/*
 * Protection is stopped in every case, but stopSelf(startId) ends the service only if startId is
 * still its latest start, so a start delivered after this receiver was made keeps the service
 * alive.
 */
package com.lanvonia.vpn.client.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver of the ordered disable broadcast: once KillSwitchStateReceiver has cleared the
 * preference in the main process, protection stops here.
 */
public final class DisableStateReceiver extends BroadcastReceiver {
    public final KillSwitchVpnService service;
    public final int startId;

    public DisableStateReceiver(KillSwitchVpnService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.stopProtection();
        service.stopSelf(startId);
    }
}
