/*
 * Shows AppInfo rows with name and icon, sorted by SortComparator after every change. Selected
 * package names are copied from the constructor argument. Disabled names come from ConfigStore,
 * and saveDisabledApps writes them back as one comma-separated string. refreshItems re-sorts and
 * diffs through submitItems, then sends a selection payload to every row. Meanwhile the
 * RecyclerView's item animator is held aside and a ChipPreDrawListener is registered;
 * cleanUpAnimator undoes both.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvonia.vpn.client.R;


import app.config.AppInfo;
import app.residential.ChipPreDrawListener;
import app.storage.AppUtils;
import app.ui.SortComparator;
import app.config.ConfigStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.recyclerview.widget.DiffUtil;

public final class PerAppAdapter extends RecyclerView.Adapter {
	public final ArrayList selectedKeys;
	public final Context context;
	public RecyclerView recyclerView;
	public RecyclerView.ItemAnimator savedItemAnimator;
	public ChipPreDrawListener preDrawListener;
	public ArrayList items;
	public ArrayList disabledApps;

	public PerAppAdapter(Context ctx, ArrayList appList, ArrayList selectedApps) {
		selectedKeys = new ArrayList();
		// A null list leaves the selection empty, and null entries are skipped.
		if (selectedApps != null) {
			Iterator it = selectedApps.iterator();
			do {
				if (!it.hasNext()) {
					break;
				}

				AppInfo item = (AppInfo)it.next();
				if (item != null) {
					selectedKeys.add(item.packageName);
				}
			} while (true);
		}

		// Copies appList so the sort below does not reorder the caller's list.
		items = new ArrayList(appList);
		context = ctx;
		disabledApps = ConfigStore.getDisabledApps();
		sortItems(items);
	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

	@Override
	public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RouteViewHolder routeHolder = (RouteViewHolder)holder;
		AppInfo item = (AppInfo)items.get(position);
		routeHolder.app = item;
		routeHolder.nameText.setText(item.name);
		routeHolder.iconView.setImageDrawable(item.icon);
		routeHolder.bind(item);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
		RouteViewHolder routeHolder = (RouteViewHolder)holder;
		// The payload path only calls bind when the holder already shows the same package as this
		// position; otherwise it falls through to a full bind with name and icon.
		if (payloads.contains("per-app-selection")) {
			AppInfo item = ((RouteViewHolder)holder).app;
			if (item != null && item.packageName.equals(((AppInfo)items.get(position)).packageName)) {
				((RouteViewHolder)holder).bind((AppInfo)items.get(position));
				return;
			}
		}

		AppInfo item = (AppInfo)items.get(position);
		routeHolder.app = item;
		routeHolder.nameText.setText(item.name);
		routeHolder.iconView.setImageDrawable(item.icon);
		routeHolder.bind(item);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_per_app, parent, false);
		return new RouteViewHolder(this, view);
	}

	@Override
	public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		cleanUpAnimator();
		this.recyclerView = null;
	}

	public final void cleanUpAnimator() {
		if (recyclerView != null && preDrawListener != null) {
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.removeOnPreDrawListener(preDrawListener);
			}

			// Restores the saved animator only if no animator was set in the meantime; both fields
			// are cleared even when no list is attached.
			if (recyclerView.getItemAnimator() == null) {
				recyclerView.setItemAnimator(savedItemAnimator);
			}
		}

		preDrawListener = null;
		savedItemAnimator = null;
	}

	public final void saveDisabledApps() {
		StringBuilder s = new StringBuilder();
		Iterator it = disabledApps.iterator();

		// Each name is followed by a comma: names a and b give "a,b,", and an empty set gives an
		// empty string. ConfigStore.reload runs after the write.
		while(it.hasNext()) {
			String key = (String)it.next();
			s.append(key);
			s.append(",");
		}

		AppUtils.putString("disabled_apps", s.toString());
		ConfigStore.reload(context);
	}

	public final void sortItems(ArrayList list) {
		list.sort(new SortComparator(1, this));
	}

	public final void refreshItems() {
		// The animator is saved only while no listener is registered, so a second call before
		// cleanup cannot overwrite it with null; endAnimations first jumps running animations to
		// their end.
		if (recyclerView != null && preDrawListener == null && recyclerView.getItemAnimator() != null) {
			savedItemAnimator = recyclerView.getItemAnimator();
			savedItemAnimator.endAnimations();
			recyclerView.setItemAnimator(null);
			preDrawListener = new ChipPreDrawListener(1, this);
			recyclerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}

		submitItems(items);
		int size = items.size();
		// Marks every row with the selection payload, so the payload bind can rebind selection only, without a
		// full bind.
		notifyItemRangeChanged(0, size, "per-app-selection");
	}

	public final void submitItems(ArrayList newList) {
		ArrayList oldList = items;
		// A null list becomes empty; otherwise it is copied before sorting.
		if (newList == null) {
			newList = new ArrayList();
		} else {
			newList = new ArrayList(newList);
		}

		sortItems(newList);
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(oldList, newList, 0));
		// items is switched before dispatch, because the dispatched notifications make
		// RecyclerView read the new count and rows.
		items = newList;
		diffResult.dispatchUpdatesTo(this);
	}
}
