/*
 * Declares the one binder call a client uses to ask the kill switch whether it is up, with
 * DESCRIPTOR as the interface token.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * KillSwitchVpnService's binder interface. Transaction code 1 is isRunning.
 */
public interface IKillSwitchServiceInterface extends IInterface {
    String DESCRIPTOR = "com.lanvonia.vpn.client.KillSwitchVPNServiceInterface";

    /** True while the blocking interface is up. */
    boolean isRunning() throws RemoteException;
}
