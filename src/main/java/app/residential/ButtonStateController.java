/*
 * Switches one button between its original look and a black, disabled "waiting for internet" look,
 * driven by the shared VPN state monitor's waitingForInternet flag. The constructor saves the
 * button's own text, background and tint so they can be restored later, and then applies the
 * current state at once.
 */
package app.residential;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import app.tasks.PayloadTask;

import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Service.VpnStateMonitor;

public final class ButtonStateController {
    public volatile boolean isUpdating;
    public volatile long lastUpdateTime;
    public final Button button;
    public final ColorDrawable blackBackground;
    public final CharSequence idleText;
    public final Drawable idleBackground;
    public final ColorStateList idleTint;
    public final VpnStateMonitor state;
    public final PayloadTask updateRunnable;

    public ButtonStateController(Button button) {
        VpnStateMonitor vpnStateMonitor = VpnStateMonitor.INSTANCE;
        this.blackBackground = new ColorDrawable(Color.BLACK);
        this.updateRunnable = new PayloadTask(18, this);
        this.button = button;
        this.state = vpnStateMonitor;
        // These are captured before updateButton first runs, so they hold the button's laid-out
        // look rather than the waiting look, and restoring puts back these same references.
        this.idleText = button.getText();
        this.idleBackground = button.getBackground();
        this.idleTint = button.getBackgroundTintList();
        updateButton();
    }

    public final void updateButton() {
        // The flag is read once into a local, so the text, colours and enabled state below all
        // follow the same value within one call.
        boolean waitingForInternet = this.state.waitingForInternet;
        Button button = this.button;
        if (waitingForInternet) {
            button.setText(R.string.waiting_for_internet);
            this.button.setBackground(this.blackBackground);
            // The tint is replaced as well, because the button's own tint list would otherwise
            // recolour the black background.
            this.button.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        } else {
            button.setText(this.idleText);
            this.button.setBackground(this.idleBackground);
            this.button.setBackgroundTintList(this.idleTint);
        }
        // The button is disabled exactly while waiting and enabled otherwise, in both branches.
        this.button.setEnabled(!waitingForInternet);
    }
}
