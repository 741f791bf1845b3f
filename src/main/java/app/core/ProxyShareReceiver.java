/*
 * Serves ProxyShareActivity as both a broadcast receiver and a service connection. Every
 * broadcast, of any kind, makes the activity refresh its shared addresses. Binding stores the
 * ProxyService taken from the binder, sets isBound and refreshes. Unbinding only clears isBound.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanvonia.vpn.client.Activity.ProxyShareActivity;
import com.lanvonia.vpn.client.Service.ProxyBinder;

/**
 * ProxyShareActivity's links to the system while it is resumed. Kind 0: hotspot (Wi-Fi AP) state
 * broadcasts; kind 1: Wi-Fi state broadcasts; both refresh the shown addresses. Kind 2: the
 * connection to ProxyService.
 */
public final class ProxyShareReceiver extends BroadcastReceiver implements ServiceConnection {
    /** The hotspot receiver registered by the last onResume, unregistered by onPause. */
    public static ProxyShareReceiver apStateReceiver;

    public final ProxyShareActivity activity;
    public final int kind;

    /**
     * kind is stored but not read by any of the callbacks below.
     */
    public ProxyShareReceiver(ProxyShareActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.refreshShareState();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ProxyBinder. The service is stored before isBound is set and
        // before the refresh, so refreshShareState can use it.
        activity.proxyService = ((ProxyBinder) binder).service;
        activity.isBound = true;
        activity.refreshShareState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // proxyService keeps its last reference, so isBound is what tells whether that reference
        // is live.
        activity.isBound = false;
    }
}
