package com.lanvonia.vpn.client.Service;

/**
 * The watchdog's record of a VPN transport loss.
 */
public final class WatchdogState {
    /** elapsedRealtime when the VPN transport went missing, or -1 while it is up. */
    public volatile long lossStartedAt;

    public boolean hasLoss() {
        return lossStartedAt >= 0L;
    }
}
