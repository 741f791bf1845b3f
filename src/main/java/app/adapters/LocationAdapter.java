/*
 * Feeds the location list. applyLocations turns the adapter's items into LocationItem rows, marks
 * the selected, fastest and available ones, gives each location key a stable id, and passes the
 * rows through ListStateReducer before submitList. Before each submit it records the first visible
 * row and its offset. ScrollRestoreTask puts that row back after the commit and posts animateTask
 * for the ids in pendingKeys. All posted work and animation state is dropped when the adapter
 * leaves its RecyclerView.
 */
package app.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.lanvonia.vpn.client.R;

import animation.ViewStateAnimator;
import app.residential.LongThenNameComparator;
import app.residential.ServerListState;
import app.residential.VpnLocation;
import app.sheets.ResultConsumer;
import core.ListStateReducer;
import androidx.recyclerview.widget.AsyncDifferConfig;
import app.concurrent.DiffExecutor;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.recyclerview.widget.ListAdapter;

public final class LocationAdapter extends ListAdapter {
	public final ResultConsumer callbacks;
	public final ListStateReducer differ;
	public final ViewStateAnimator stateHelper;
	/**
	 * Ids of rows waiting for a change animation; filled from state.changedIds, drained by
	 * animateTask, cleared on restart and on detach.
	 */
	public final HashSet pendingKeys;
	public RecyclerView recyclerView;
	public ArrayList items;
	public long selectedId;
	public final Handler handler;
	public final DeferredTask refreshTask;
	public final DeferredTask animateTask;
	/**
	 * Maps a location key to its stable row id; entries are only added, so a key keeps its id
	 * across refreshes and getItemId can look it up.
	 */
	public final HashMap idsByKey;
	/**
	 * Last id handed out; the first new key gets 1.
	 */
	public long idCounter;
	/**
	 * Keys of locations counted as available; only these can be marked fastest.
	 */
	public HashSet availableKeys;
	public String selectedKey;

	public LocationAdapter(ResultConsumer callbacks) {
		// Calls `setHasStableIds(true)` once its own fields are set.
		super(new AsyncDifferConfig.Builder(new ServerDiffCallback(1)).setMainThreadExecutor(new DiffExecutor()).setBackgroundThreadExecutor(new DiffExecutor()).build());
		differ = new ListStateReducer(new ItemPredicate(1));
		stateHelper = new ViewStateAnimator();
		pendingKeys = new HashSet();
		handler = new Handler(Looper.getMainLooper());
		refreshTask = new DeferredTask(this, 0);
		animateTask = new DeferredTask(this, 1);
		idsByKey = new HashMap();
		this.callbacks = callbacks;
		setHasStableIds(true);
	}

	/**
	 * Does nothing until `items` is set, and `availableKeys` must be non-null by then. During
	 * `isComputingLayout()`, this retries after 16 ms via `refreshTask`.
	 */
	public static void applyLocations(LocationAdapter adapter) {
		HashSet pending = adapter.pendingKeys;
		List currentList = adapter.getCurrentList();
		HashMap ids = adapter.idsByKey;
		if (adapter.items == null) {
			return;
		}

		// Retry shortly while the list is in the middle of a layout pass.
		RecyclerView list = adapter.recyclerView;
		if (list != null && list.isComputingLayout()) {
			adapter.handler.postDelayed(adapter.refreshTask, 16L);
			return;
		}

		// Fastest is the available location with the smallest positive sortKey; zero or negative
		// values are skipped and ties keep the first one. Example: available sortKeys 0, 80, 45
		// pick the one with 45.
		String fastestKey = null;
		long bestPing = Long.MAX_VALUE;
		Iterator it = adapter.items.iterator();
		while (it.hasNext()) {
			VpnLocation location = (VpnLocation) it.next();
			if (adapter.availableKeys.contains(location.id)) {
				long ping = location.sortKey;
				if (ping > 0L && ping < bestPing) {
					fastestKey = location.id;
					bestPing = ping;
				}
			}
		}

		ArrayList entries = new ArrayList<>();
		HashSet availableIds = new HashSet();
		HashSet seenKeys = new HashSet();
		it = adapter.items.iterator();
		while (it.hasNext()) {
			VpnLocation location = (VpnLocation) it.next();
			String key = location.id;
			// Only the first location with a given key becomes a row, so a duplicate key cannot
			// give two rows the same stable id.
			if (seenKeys.add(key)) {
				if (!ids.containsKey(key)) {
					ids.put(key, adapter.idCounter += 1L);
				}

				Long id = (Long) ids.get(key);
				long idValue = id;
				boolean available = adapter.availableKeys.contains(key);
				if (available) {
					availableIds.add(id);
				}

				entries.add(new LocationItem(location, key.equals(adapter.selectedKey), key.equals(fastestKey), available, idValue));
			}
		}

		entries.sort(new LongThenNameComparator(new LongKeyExtractor(1), new com.lanvonia.vpn.client.Residential.FunctionSwitch(4)));
		ListStateReducer stateDiffer = adapter.differ;
		ServerListState previous = (ServerListState) stateDiffer.current;
		ServerListState state = stateDiffer.compute(adapter.selectedId, entries, availableIds, null);
		// compute handed back the previous state object, so nothing changed and no submit or
		// animation is queued.
		if (state == previous) {
			return;
		}

		// A restart drops all pending and running row animations. Otherwise changed ids are
		// queued for animation.
		if (state.restart) {
			adapter.stateHelper.clear();
			pending.clear();
		} else {
			pending.addAll(state.changedIds);
		}

		List newEntries = state.entries;
		// An equal list is not resubmitted; no ScrollRestoreTask runs here, so ids queued above
		// wait for a later commit to post animateTask.
		if (newEntries.equals(currentList)) {
			return;
		}

		// True when the row count differs or any position holds a different id; ids 1,2,3 becoming
		// 1,3,2 set it at index 1. ScrollRestoreTask only restores scroll when it is true.
		boolean changed;
		if (currentList.size() != newEntries.size()) {
			changed = true;
		} else {
			changed = false;
		}

		for (int i = 0; !changed && i < newEntries.size(); ++i) {
			if (((LocationItem) currentList.get(i)).id != ((LocationItem) newEntries.get(i)).id) {
				changed = true;
			} else {
				changed = false;
			}
		}

		LinearLayoutManager lm = null;
		RecyclerView attached = adapter.recyclerView;
		if (attached != null && attached.getLayoutManager() instanceof LinearLayoutManager) {
			lm = (LinearLayoutManager) adapter.recyclerView.getLayoutManager();
		}

		// The anchor is the first visible row. Its id is read from the current list before
		// submitList replaces it, and its offset is its top minus the list's top padding: a row at
		// top 120 with padding 16 is restored at offset 104.
		int firstPosition = -1;
		if (lm != null) {
			View firstVisible = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
			if (firstVisible != null) {
				firstPosition = lm.getPosition(firstVisible);
			}
		}

		View anchor;
		if (firstPosition >= 0 && lm != null) {
			anchor = lm.findViewByPosition(firstPosition);
		} else {
			anchor = null;
		}

		long anchorId = anchor != null && firstPosition < adapter.getItemCount() ? adapter.getItemId(firstPosition) : -1L;
		int anchorOffset = anchor == null ? 0 : anchor.getTop() - adapter.recyclerView.getPaddingTop();
		// ListAdapter runs the ScrollRestoreTask as the commit callback once newEntries has become
		// the current list.
		adapter.submitList(newEntries, new ScrollRestoreTask(adapter, changed, lm, anchorId, anchorOffset));
	}

	@Override
	public final long getItemId(int position) {
		// Unboxes the id that applyLocations stored for this row's key; rows it submits always
		// have an entry in idsByKey.
		String key = ((LocationItem) getItem(position)).server.id;
		return (Long) idsByKey.get(key);
	}

	@Override
	public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		// Turns off RecyclerView's default item animations, so row changes are animated only by
		// stateHelper through animateTask; the animator is not restored on detach.
		recyclerView.setItemAnimator(null);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		LocationViewHolder locationHolder = (LocationViewHolder) holder;
		LocationItem item = (LocationItem) getItem(position);
		VpnLocation location = item.server;
		boolean fastest = item.fastest;
		boolean selected = item.selected;
		long ping = location.sortKey;
		String country = location.country;
		String network = location.region;
		String city = location.city;
		long displayPing = -1L;
		// The shown value is sortKey times 0.7, rounded: 200 shows 140 and falls in signal level
		// 2. A negative sortKey keeps -1, which shows a dash, uses the faint color and hides the
		// signal icon.
		if (ping >= 0L) {
			displayPing = Math.round(ping * 0.7);
		}

		locationHolder.item = item;
		TextView pingView = locationHolder.pingView;
		TextView networkView = locationHolder.networkView;
		TextView detailView = locationHolder.detailView;
		ImageView signalView = locationHolder.signalView;
		View itemView = locationHolder.itemView;
		itemView.setSelected(selected);
		TextView flagView = locationHolder.flagView;
		String countryCode = location.countryCode;
		String flag;
		// An empty code shows a placeholder symbol. Otherwise at least two characters are needed,
		// because charAt(1) is read.
		if (countryCode.isEmpty()) {
			flag = "\u25ce";
		} else {
			// Maps the two-letter country code onto regional indicator symbols to form a flag emoji.
			flag = new String(Character.toChars(countryCode.charAt(0) + 127397))
					.concat(new String(Character.toChars(countryCode.charAt(1) + 127397)));
		}
		flagView.setText(flag);
		locationHolder.countryView.setText(country);
		detailView.setText(city);
		boolean cityEmpty = city.isEmpty();
		detailView.setVisibility(cityEmpty ? View.GONE : View.VISIBLE);
		networkView.setText(network);
		networkView.setVisibility(network.isEmpty() ? View.GONE : View.VISIBLE);
		pingView.setText(displayPing < 0L ? "\u2014" : itemView.getContext().getString(R.string.residential_ping, Long.valueOf(displayPing)));
		locationHolder.selectionView.setImageResource(selected ? R.drawable.ic_residential_checked : R.drawable.ic_residential_unchecked);
		locationHolder.fastestView.setVisibility(fastest ? View.VISIBLE : View.GONE);
		// Below 100 gives level 3, 100 to 150 gives level 2, and above 150 gives level 1. The
		// value -1 also lands on level 3, but its icon is hidden and its color is faint.
		int signalLevel;
		if (displayPing < 100L) {
			signalLevel = 3;
		} else if (displayPing <= 150L) {
			signalLevel = 2;
		} else {
			signalLevel = 1;
		}
		int signalColor = ContextCompat.getColor(itemView.getContext(),
				displayPing < 0L ? R.color.residential_faint
				: signalLevel == 3 ? R.color.residential_green
				: signalLevel == 2 ? R.color.residential_accent : R.color.residential_orange);
		pingView.setTextColor(signalColor);
		signalView.setVisibility(displayPing >= 0L ? View.VISIBLE : View.GONE);
		signalView.setImageResource(signalLevel == 3 ? R.drawable.ic_residential_signal_3
				: signalLevel == 2 ? R.drawable.ic_residential_signal_2 : R.drawable.ic_residential_signal_1);
		signalView.setColorFilter(signalColor);
		// The content description joins country, city and network when present, the ping text and
		// the fastest label, separated by ", ".
		ArrayList descriptionParts = new ArrayList<>();
		descriptionParts.add(country);
		if (!city.isEmpty()) {
			descriptionParts.add(city);
		}
		if (!network.isEmpty()) {
			descriptionParts.add(network);
		}
		descriptionParts.add(itemView.getContext()
				.getString(displayPing < 0L ? R.string.residential_ping_unknown : R.string.residential_ping_accessible,
				Long.valueOf(displayPing)));
		if (fastest) {
			descriptionParts.add(itemView.getContext().getString(R.string.residential_fastest));
		}
		StringBuilder builder = new StringBuilder();
		Iterator iterator = descriptionParts.iterator();
		if (iterator.hasNext()) {
			while (true) {
				builder.append((CharSequence) iterator.next());
				if (!iterator.hasNext()) {
					break;
				}
				builder.append(", ");
			}
		}
		itemView.setContentDescription(builder.toString());
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_residential_location, parent, false);
		return new LocationViewHolder(this, view);
	}

	@Override
	public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// Removes every pending refreshTask retry, then drops queued ids and animator state.
		// animateTask is removed from the view before recyclerView is cleared, because it was
		// posted there.
		handler.removeCallbacksAndMessages(null);
		pendingKeys.clear();
		stateHelper.clear();
		View attached = this.recyclerView;
		if (attached != null) {
			attached.removeCallbacks(animateTask);
		}

		this.recyclerView = null;
	}

	@Override
	public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		ViewGroup itemView = (ViewGroup) ((LocationViewHolder) holder).itemView;
		stateHelper.reset(itemView);
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		LocationViewHolder locationHolder = (LocationViewHolder) holder;
		ViewGroup itemView = (ViewGroup) locationHolder.itemView;
		stateHelper.reset(itemView);
		// Clears the bound item, so a recycled holder refers to no row until it is bound again.
		locationHolder.item = null;
	}
}
