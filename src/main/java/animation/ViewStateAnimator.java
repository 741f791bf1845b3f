/*
 * Fades a row from 40% to full opacity over 300 ms and tracks the rows still fading in running.
 * animate always cancels a row's current fade first, reset forces full opacity, and clear resets
 * every tracked row.
 */
package animation;

import android.view.ViewGroup;

import java.util.HashSet;

/** Flashes residential location rows whose content changed; reset and clear stop the flashes. */
public final class ViewStateAnimator {
    public final HashSet<ViewGroup> running = new HashSet<>();

    public void animate(ViewGroup row) {
        reset(row);
        running.add(row);
        row.setAlpha(0.4f);
        row.animate().alpha(1.0f).setDuration(300L).withEndAction(() -> running.remove(row)).start();
    }

    public void reset(ViewGroup row) {
        // A cancelled fade skips its end action, so the row is removed from running by hand below.
        row.animate().cancel();
        row.setAlpha(1.0f);
        running.remove(row);
    }

    public void clear() {
        // Iterates over a copy because reset removes each row from running, which would break
        // iteration over the live set.
        for (ViewGroup row : new HashSet<>(running)) {
            reset(row);
        }
    }
}
