/*
 * Reads the tunnel service's state, times and server link from another process over binder. Each
 * getter passes its transaction code to call, which writes the interface token, blocks for the
 * reply and rethrows any exception written by the service. The getter then reads one value of the
 * matching type and recycles the reply itself.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IVpnServiceInterface for a binder from another process.
 */
public final class VpnServiceProxy implements IVpnServiceInterface {
    /**
     * Must be set before any getter runs, because call transacts on it without a check.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Sends one call with no arguments. The caller reads the reply and recycles it; a reply left
     * by a failed call is only garbage.
     */
    public final Parcel call(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Flag 0 makes this a two-way call that waits until the service has written its reply.
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
        }
        return reply;
    }

    @Override
    public int getState() throws RemoteException {
        Parcel reply = call(1);
        int state = reply.readInt();
        reply.recycle();
        return state;
    }

    @Override
    public long getStartTimeMillis() throws RemoteException {
        Parcel reply = call(2);
        long millis = reply.readLong();
        reply.recycle();
        return millis;
    }

    @Override
    public long getRemainingMillis() throws RemoteException {
        Parcel reply = call(3);
        long millis = reply.readLong();
        reply.recycle();
        return millis;
    }

    @Override
    public String getServerLink() throws RemoteException {
        Parcel reply = call(4);
        String link = reply.readString();
        reply.recycle();
        return link;
    }
}
