/*
 * attachInterface in the constructor is what makes queryLocalInterface hand back this object, so
 * callers in this process skip parceling. Transaction 1 answers isRunning: it checks the interface
 * token, writes no exception and then 1 or 0; other codes go to the default handling of Binder.
 */
package com.lanvonia.vpn.client.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.IKillSwitchServiceInterface;

/**
 * Service side of IKillSwitchServiceInterface. A client in this process gets it back from
 * queryLocalInterface; the main process reaches it through KillSwitchServiceProxy.
 */
public final class KillSwitchBinder extends Binder implements IKillSwitchServiceInterface {
    public final KillSwitchVpnService service;

    public KillSwitchBinder(KillSwitchVpnService service) {
        this.service = service;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean isRunning() {
        return service.running;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) return super.onTransact(code, data, reply, flags);
        // enforceInterface throws SecurityException when the caller's token is not DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeInt(isRunning() ? 1 : 0);
        return true;
    }
}
