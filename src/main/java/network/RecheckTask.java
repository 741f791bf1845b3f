/*
 * Restarts the residential scan from scratch on the ResidentialManager singleton, but only when a
 * scan may begin. The stored kind is never consulted, so every instance does the same work.
 */
package network;

import com.lanvonia.vpn.client.Residential.ResidentialManager;

/**
 * Kind 3 is the residential "Check again": it drops the running scan and probes every node again,
 * including those that already answered.
 */
public final class RecheckTask implements Runnable {
    public final int kind;

    public RecheckTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ResidentialManager manager = ResidentialManager.INSTANCE;
        // Every manager field below is read and written on this thread without any other locking.
        ResidentialManager.checkMainThread();
        // The same check that enables the button; a full rescan already running is not restarted.
        if (!manager.canScan()) return;
        manager.stopScan();
        // Set after stopScan, which clears it; startScan then skips the 120 s pause and requeues
        // every group.
        manager.unsuccessfulOnly = true;
        manager.lastScanTime = 0L;
        manager.startScan();
    }
}
