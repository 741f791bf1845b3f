/*
 * Asks a kill switch in another process whether it is running, by sending the interface token over
 * binder and reading back one int.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IKillSwitchServiceInterface; the kill switch runs in its own process.
 */
public final class KillSwitchServiceProxy implements IKillSwitchServiceInterface {
    /**
     * Must be set before isRunning is called, since the call transacts on it directly; asBinder
     * returns it as it is.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public boolean isRunning() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Flag 0 makes this a two-way call that blocks until the other process replies.
            remote.transact(1, data, reply, 0);
            reply.readException();
            // Any nonzero int counts as running.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
