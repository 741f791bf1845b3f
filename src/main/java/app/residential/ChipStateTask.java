/*
 * Runs one step of the chip's show or hide sequence, chosen by mode: 0 hides, 1 starts the
 * entrance animation, and any other value finishes showing. Each step first compares its token
 * with the chip's current state version, so steps queued for an earlier visibility change do
 * nothing. Mode 1 calls attachPreDrawListener again while the chip is not yet displayed. Once it
 * is displayed, mode 1 animates the chip and chains a mode 2 task as the animation's end action.
 */
package app.residential;

import android.view.animation.DecelerateInterpolator;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Ui.ResidentialTrafficChip;

public final class ChipStateTask implements Runnable {
    public final int mode;
    public final ResidentialTrafficChip chip;
    public final long token;

    public ChipStateTask(ResidentialTrafficChip chip, long token, int mode) {
        this.mode = mode;
        this.chip = chip;
        this.token = token;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ResidentialTrafficChip x = chip;
                // Hiding checks only the version, not the visible flag.
                if (x.state.version != token) return;
                x.setChipVisible(false);
                return;
            case 1:
                ResidentialTrafficChip y = chip;
                // Cleared on every run, including the early returns below.
                y.preDrawPending = false;
                if (y.state.version != token || !y.state.visible) {
                    return;
                }
                if (!y.isDisplayed()) {
                    y.attachPreDrawListener();
                    return;
                }
                // endAction is dropped only once the chip is displayed, so it stays set across the
                // retries above.
                y.endAction = null;
                if (!y.areAnimationsEnabled()) {
                    y.setChipVisible(true);
                    return;
                }
                App.logKillSwitch("Residential traffic chip: entrance start view=" + System.identityHashCode(y));
                // Animates from the current alpha and offset to full opacity and no offset over
                // 250 ms, slowing toward the end. The mode 2 end task then commits the shown state
                // if the token is still current.
                y.animate().alpha(1f).translationX(0f).setStartDelay(0L)
                        .setDuration(250L).setInterpolator(new DecelerateInterpolator())
                        .withEndAction(new ChipStateTask(y, token, 2)).start();
                return;
            default:
                // Mode 2, like any other unmatched mode, commits the shown state after checking
                // only the version.
                ResidentialTrafficChip z = chip;
                if (z.state.version != token) return;
                z.setChipVisible(true);
                return;
        }
    }
}
