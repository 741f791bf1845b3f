/*
 * Commit callback for LocationAdapter.submitList: after the new rows are applied, it restores the
 * scroll anchor and schedules the queued row animations.
 */
package app.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;


public final class ScrollRestoreTask implements Runnable {
	public final LocationAdapter owner;
	public final boolean rowsMoved;
	public final LinearLayoutManager layoutManager;
	public final long itemId;
	public final int offset;

	public ScrollRestoreTask(LocationAdapter owner, boolean rowsMoved, LinearLayoutManager layoutManager, long itemId, int offset) {
		this.owner = owner;
		this.rowsMoved = rowsMoved;
		this.layoutManager = layoutManager;
		this.itemId = itemId;
		this.offset = offset;
	}

	@Override
	public final void run() {
		LocationAdapter adapter = owner;
		DeferredTask task = adapter.animateTask;
		// Scrolls only when rows moved and an anchor was captured. If id 7 is now at position 3,
		// it scrolls to 3 with the saved offset; a vanished id causes no scroll.
		if (rowsMoved && layoutManager != null && itemId != -1L) {
			for(int i = 0; i < adapter.getItemCount(); ++i) {
				if (adapter.getItemId(i) == itemId) {
					layoutManager.scrollToPositionWithOffset(i, offset);
					break;
				}
			}
		}

		if (adapter.recyclerView != null && !adapter.pendingKeys.isEmpty()) {
			// Removing first keeps only one animateTask queued.
			adapter.recyclerView.removeCallbacks(task);
			adapter.recyclerView.postOnAnimation(task);
		}

	}
}
