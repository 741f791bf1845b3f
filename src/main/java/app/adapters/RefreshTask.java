/*
 * Runs one of four CountryAdapter jobs chosen by kind and shares the adapter's flags and its
 * expanded key set. Kind 0 coalesces refresh requests, kind 1 resets row flashing and queued keys
 * before refreshing, kind 2 only refreshes, and any other kind reloads the queued rows. The
 * refreshPending and scheduled flags keep the same work from being posted twice.
 */
package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;


public final class RefreshTask implements Runnable {
    public final int kind;
    public final CountryAdapter owner;

    public RefreshTask(CountryAdapter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CountryAdapter adapter = this.owner;
                // Once refreshPending is set, further kind 0 runs post nothing until it is
                // cleared, so a burst of requests yields one delayed refreshTask; a destroyed
                // adapter never posts.
                if (adapter.destroyed || adapter.refreshPending) return;
                adapter.refreshPending = true;
                // A 16 ms delay, about one frame at 60 Hz, lets changes arriving in the same frame
                // share one refresh.
                adapter.mainHandler.postDelayed(adapter.refreshTask, 16L);
                return;
            }
            case 1: {
                CountryAdapter adapter = this.owner;
                adapter.rowFlasher.clearAll();
                adapter.expanded.clear();
                adapter.refreshItems();
                return;
            }
            case 2:
                this.owner.refreshItems();
                return;
            default: {
                // Reloads the images of visible rows whose keys were queued; retries on the next frame while layout is running.
                CountryAdapter adapter = this.owner;
                int i = 0;
                // Cleared first and set again only when this pass defers itself, so new requests
                // can schedule a run.
                adapter.scheduled = false;
                // Copies the queue and then clears it, so keys added while this pass runs wait for
                // the next one.
                HashSet snapshot = new HashSet(adapter.expanded);
                adapter.expanded.clear();
                if (!adapter.destroyed && adapter.visible && adapter.recyclerView != null) {
                    if (adapter.recyclerView.isComputingLayout()) {
                        adapter.expanded.addAll(snapshot);
                        adapter.scheduled = true;
                        adapter.recyclerView.postOnAnimation(adapter.scrollTask);
                        return;
                    }
                    while (i < adapter.recyclerView.getChildCount()) {
                        RecyclerView recyclerView = adapter.recyclerView;
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                        int position = holder.getBindingAdapterPosition();
                        // Negative or out-of-range positions are skipped before itemAt() is called.
                        // Keys of rows not attached right now are lost after this pass.
                        if ((holder instanceof ServerRowHolder) && position >= 0 && position < adapter.getItemCount()) {
                            ServerItem serverItem = (ServerItem) adapter.itemAt(position);
                            // The key is boxed to Long for the lookup; placeholder rows, keyed
                            // Long.MIN_VALUE, are never reloaded.
                            if (!serverItem.isPlaceholder && snapshot.contains(serverItem.key)) {
                                adapter.rowFlasher.reload(((ServerRowHolder) holder).binding.root);
                            }
                        }
                        i++;
                    }
                    return;
                }
                return;
            }
        }
    }
}
