package com.lanvonia.vpn.client.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.IVpnServiceInterface;

/**
 * Service side of IVpnServiceInterface. Activities in this process get it back from
 * queryLocalInterface and call it directly; other processes go through VpnServiceProxy.
 */
public final class VpnServiceBinder extends Binder implements IVpnServiceInterface {
    public final GeneralVpnService service;

    public VpnServiceBinder(GeneralVpnService service) {
        this.service = service;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int getState() {
        return service.state;
    }

    @Override
    public long getStartTimeMillis() {
        return service.startTimeMillis;
    }

    /**
     * This service sets no time limit: -2 (unlimited) while connected, -1 otherwise.
     */
    @Override
    public long getRemainingMillis() {
        return service.state == 4082 ? -2L : -1L;
    }

    @Override
    public String getServerLink() {
        return service.serverLink;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 4) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) reply.writeInt(getState());
        else if (code == 2) reply.writeLong(getStartTimeMillis());
        else if (code == 3) reply.writeLong(getRemainingMillis());
        else reply.writeString(getServerLink());
        return true;
    }
}
