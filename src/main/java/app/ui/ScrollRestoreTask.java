/*
 * Reads and writes CountryAdapter's fields directly: recyclerView, visible, expanded, scheduled
 * and scrollTask. Nothing happens once the adapter is destroyed.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CountryAdapter;
import app.adapters.ScrollAnchor;
import app.residential.ServerListState;

/**
 * Runs once CountryAdapter's new list is committed. When rows moved, the row that was first on
 * screen is put back at its offset (anchor: old position, offset, stable id).
 * Then the state is reported and the flashes of changed rows are scheduled.
 */
public final class ScrollRestoreTask implements Runnable {
    public final CountryAdapter owner;
    public final boolean rowsMoved;
    public final ScrollAnchor anchor;
    public final ServerListState state;

    public ScrollRestoreTask(CountryAdapter owner, boolean rowsMoved, ScrollAnchor anchor, ServerListState state) {
        this.owner = owner;
        this.rowsMoved = rowsMoved;
        this.anchor = anchor;
        this.state = state;
    }

    @Override
    public void run() {
        CountryAdapter adapter = owner;
        if (adapter.destroyed) {
            return;
        }
        RecyclerView list = adapter.recyclerView;
        if (rowsMoved && anchor != null && list != null && list.getLayoutManager() instanceof LinearLayoutManager) {
            // The anchor is found by its stable id, not by its old position, because that position
            // may now hold a different row. If the id no longer exists, no scroll happens.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItemId(i) == anchor.id) {
                    ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(i, anchor.offset);
                    break;
                }
            }
        }
        // The state is reported whether or not the scroll was restored.
        adapter.updateLoadedState(state);
        // scheduled is set before the post, so a second run before the animation frame does not
        // queue scrollTask again.
        if (list != null && adapter.visible && !adapter.expanded.isEmpty() && !adapter.scheduled) {
            adapter.scheduled = true;
            list.postOnAnimation(adapter.scrollTask);
        }
    }
}
