/*
 * A pre-draw listener whose job is chosen by kind. Kind 0 waits until a ResidentialTrafficChip
 * reports that it is displayed, then detaches itself and schedules the chip's endAction for the
 * next animation frame. Any other kind asks a PerAppAdapter to clean up its animator. Both paths
 * return true.
 */
package app.residential;

import android.view.ViewTreeObserver;

import app.adapters.PerAppAdapter;

import com.lanvonia.vpn.client.Ui.ResidentialTrafficChip;

public final class ChipPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int kind;
    public final Object target;

    public ChipPreDrawListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        switch (this.kind) {
            case 0:
                ResidentialTrafficChip residentialTrafficChip = (ResidentialTrafficChip) this.target;
                // While the chip is not yet displayed, the listener stays attached and checks
                // again on the next pre-draw pass.
                if (residentialTrafficChip.isDisplayed()) {
                    ViewTreeObserver viewTreeObserver = residentialTrafficChip.preDrawObserver;
                    // A ViewTreeObserver can stop being alive, and removing a listener from one
                    // that is not alive throws IllegalStateException, so isAlive is checked first.
                    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                        residentialTrafficChip.preDrawObserver.removeOnPreDrawListener(residentialTrafficChip.preDrawListener);
                    }
                    // Clearing both references makes this a one-time hand-off, so a later pass
                    // finds nothing left to remove.
                    residentialTrafficChip.preDrawObserver = null;
                    residentialTrafficChip.preDrawListener = null;
                    residentialTrafficChip.preDrawPending = true;
                    residentialTrafficChip.postOnAnimation(residentialTrafficChip.endAction);
                }
                // Returning true lets the current frame draw; the end action only runs on a later
                // frame.
                return true;
            default:
                ((PerAppAdapter) this.target).cleanUpAnimator();
                return true;
        }
    }
}
