/*
 * Declares the binder calls that report the tunnel service's state, start time, remaining time and
 * server link; VpnServiceProxy sends each one by its transaction code.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * GeneralVpnService's binder interface. Transaction codes: 1 getState, 2 getStartTimeMillis,
 * 3 getRemainingMillis, 4 getServerLink.
 */
public interface IVpnServiceInterface extends IInterface {
    String DESCRIPTOR = "com.lanvonia.vpn.client.SingBoxVPNServiceInterface";

    int getState() throws RemoteException;

    long getStartTimeMillis() throws RemoteException;

    long getRemainingMillis() throws RemoteException;

    String getServerLink() throws RemoteException;
}
