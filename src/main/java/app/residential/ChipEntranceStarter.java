/*
 * Starts the chip's entrance when it runs. It gives up if the chip's state version has moved past
 * its token or the chip should be hidden. It shows the chip at once when animations are off.
 * Otherwise it places the chip transparent and shifted, then waits for a pre-draw pass to animate
 * it in.
 */
package app.residential;

import android.view.View;

import com.lanvonia.vpn.client.Ui.ResidentialTrafficChip;

public final class ChipEntranceStarter implements Runnable {
    public final ResidentialTrafficChip chip;
    public final long token;
    public final float offsetX;

    public ChipEntranceStarter(ResidentialTrafficChip chip, long token, float offsetX) {
        this.chip = chip;
        this.token = token;
        this.offsetX = offsetX;
    }

    @Override
    public void run() {
        ResidentialTrafficChip x = chip;
        x.hideAction = null;
        // The token is the state version captured when this task was made, so any later version
        // change turns this run into a no-op.
        if (x.state.version != token || !x.state.visible) {
            return;
        }
        if (!x.areAnimationsEnabled()) {
            x.setChipVisible(true);
            return;
        }
        x.setAlpha(0f);
        x.setTranslationX(offsetX);
        x.setVisibility(View.VISIBLE);
        // The mode 1 task is stored as the chip's endAction before the listener is attached, and
        // it carries the same token so it stops too if the state changes.
        x.endAction = new ChipStateTask(x, token, 1);
        x.attachPreDrawListener();
    }
}
