package com.lanvonia.vpn.client.Service;

import android.os.Binder;

/**
 * ProxyService's local binder: a client in this process reads the service from it.
 */
public final class ProxyBinder extends Binder {
    public final ProxyService service;

    public ProxyBinder(ProxyService service) {
        this.service = service;
    }
}
