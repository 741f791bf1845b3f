/*
 * Runs one of two deferred jobs for a LocationAdapter, chosen by type. Type 0 reruns
 * applyLocations, which uses it for its delayed retry. Any other value animates the visible rows
 * whose ids are queued in pendingKeys.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;


public final class DeferredTask implements Runnable {
	public final int type;
	public final LocationAdapter owner;

	public DeferredTask(LocationAdapter owner, int type) {
		this.type = type;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (type) {
			case 0:
				LocationAdapter.applyLocations(owner);
				return;
			default:
				LocationAdapter adapter = owner;
				HashSet toAnimate = adapter.pendingKeys;
				if (adapter.recyclerView != null) {
					// While `isComputingLayout()` is true, this reposts itself for the next animation frame
					// instead of touching rows.
					if (adapter.recyclerView.isComputingLayout()) {
						adapter.recyclerView.postOnAnimation(adapter.animateTask);
					} else {
						// Works on a copy and empties the queue first, so ids queued during this
						// pass wait for the next run; queued ids whose rows are not on screen are
						// dropped.
						HashSet keys = new HashSet(toAnimate);
						toAnimate.clear();

						for(int i = 0; i < adapter.recyclerView.getChildCount(); ++i) {
							RecyclerView list = adapter.recyclerView;
							RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
							if (keys.contains(holder.getItemId())) {
								View itemView = holder.itemView;
								if (itemView instanceof ViewGroup) {
									adapter.stateHelper.animate((ViewGroup) itemView);
								}
							}
						}
					}
				}
				return;
		}
	}
}
