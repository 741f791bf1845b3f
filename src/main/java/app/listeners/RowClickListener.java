/*
 * Runs a connectivity row's URL check again when the row is tapped.
 */
package app.listeners;

import android.view.View;

import app.adapters.ConnectivityRowHolder;

/** Kind 6: tapping a connectivity row checks its URL again, unless a check is still running. */
public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public RowClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // target must be a ConnectivityRowHolder; the cast ignores kind, so any other target
        // throws ClassCastException.
        ConnectivityRowHolder row = (ConnectivityRowHolder) target;
        // A row with no URL, or with a check still in progress, ignores the tap, so repeated taps
        // do not start a second check.
        if (!row.loading && row.url != null) {
            row.ping(row.url);
        }
    }
}
