/*
 * Fades rows from 0.4 back to full opacity over 300 ms. It keeps a set of tracked rows so their
 * animations can all be stopped together.
 */
package app.dispatch;

import android.view.View;

import java.util.HashSet;

/**
 * Flashes country rows whose result changed: reload fades the row in again. Rows are tracked from
 * their bind on, so every running flash can be stopped at once.
 */
public final class RowFlasher {
    /**
     * A row stays in the set until clearAll, and tracking it twice adds it once.
     */
    public final HashSet<View> rows = new HashSet<>();

    public void track(View row) {
        rows.add(row);
    }

    public void reload(View row) {
        // A running flash is stopped first, so repeated reloads restart from 0.4 instead of
        // stacking.
        cancel(row);
        row.setAlpha(0.4f);
        row.animate().alpha(1.0f).setDuration(300L).start();
    }

    public void cancel(View row) {
        // Cancelling leaves alpha wherever the animation stopped, so it is set back to full.
        row.animate().cancel();
        row.setAlpha(1.0f);
    }

    public void cancelAll() {
        for (View row : rows) {
            cancel(row);
        }
    }

    /** Stops every flash and forgets the tracked rows. */
    public void clearAll() {
        cancelAll();
        rows.clear();
    }
}
