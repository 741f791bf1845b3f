/*
 * Runs by asking the held ConnectedActivity to redraw its traffic chip; the stored kind is never
 * read by run.
 */
package listeners;

import com.lanvonia.vpn.client.Activity.ConnectedActivity;

/**
 * Kind 1: ConnectedActivity's observer of the residential state, which redraws the traffic chip.
 */
public final class ResidentialStateListener implements Runnable {
    public final int kind;
    public final ConnectedActivity activity;

    public ResidentialStateListener(int kind, ConnectedActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refreshTrafficChip();
    }
}
