/*
 * Feeds a RecyclerView of country rows: setItems filters and deduplicates the raw ServerEntry list
 * into servers, and refreshItems joins it with the probe session's best results and refresh
 * progress, sorts it, passes it through stateReducer and submits the result behind a leading
 * placeholder row. The adapter registers itself on the ProbeSession and on shared preferences, so
 * outside changes come back through onRefresh and reach the main thread. Flag pictures load on a
 * single background thread and are cached in flagPictures. List work is meant to run on the main
 * looper, and destroy undoes the registrations made by the constructor.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.caverock.androidsvg.SVGImageView;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Residential.FunctionSwitch;
import com.lanvonia.vpn.client.Residential.SwitchPredicate;
import com.lanvonia.vpn.client.Ui.ALinearLayout;

import app.concurrent.DiffExecutor;
import app.core.AppHelpers;
import app.binding.ServerRowBinding;
import app.dispatch.RowFlasher;
import logging.StateChecks;
import app.model.ServerEntry;
import app.probe.CountryRefresher;
import app.probe.ProbeResult;
import app.probe.RefreshCallback;
import probe.ProbeSession;
import app.residential.LongThenNameComparator;
import app.residential.ServerListState;
import app.sheets.ActionTask;
import app.sheets.CountrySelectSheet;
import app.sheets.PrefsListener;
import core.ListStateReducer;
import app.storage.AppUtils;
import app.ui.ScrollRestoreTask;
import androidx.recyclerview.widget.AsyncDifferConfig;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.recyclerview.widget.ListAdapter;

public final class CountryAdapter extends ListAdapter
        implements RefreshCallback {
    /**
     * One static diff callback is shared by every instance; the constructor hands it to
     * AsyncDifferConfig.
     */
    public static final ServerDiffCallback DIFF_CALLBACK = new ServerDiffCallback(0);

    /**
     * Holds the last ServerListState in current; refreshItems compares it by reference with the
     * result of compute to tell whether anything changed.
     */
    public final ListStateReducer stateReducer = new ListStateReducer(new ItemPredicate(0));
    /**
     * Filtered, deduplicated entries written only by setItems; refreshItems and prefetchFlags read
     * them, and they are kept apart from the submitted row list.
     */
    public final ArrayList servers = new ArrayList();
    /**
     * Flag pictures keyed by country code string; prefetchFlags skips every code already present
     * here.
     */
    public final HashMap flagPictures = new HashMap();
    /**
     * Maps each row key to the id returned by getItemId(). An id is handed out on the first lookup and
     * never reused, so a row keeps its id across reorders.
     */
    public final HashMap stableIds = new HashMap();
    /**
     * Starts at 1 so that no real row ever gets id 0, which getItemId reserves for the
     * placeholder.
     */
    public long nextId = 1L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so flag loads queued by repeated prefetchFlags calls run one after
     * another; destroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final RowFlasher rowFlasher = new RowFlasher();
    /**
     * Cleared whenever image loads are cancelled in bulk: on detach, hide, replace, destroy and
     * restarts.
     */
    public final HashSet expanded = new HashSet();
    public CountrySelectSheet listener;
    /**
     * A waiting selection action; updateLoadedState only arms selectionPending while this is
     * non-null.
     */
    public Runnable selection;
    public RecyclerView recyclerView;
    public boolean destroyed;
    public boolean visible = true;
    /**
     * Cleared together with removing scrollTask when the adapter detaches from its RecyclerView.
     */
    public boolean scheduled;
    public boolean selectionPending;
    public boolean refreshPending;
    /**
     * Two long-lived task instances: refreshTask is the one refreshItems removes from mainHandler,
     * and scrollTask is removed from the RecyclerView on detach and destroy.
     */
    public final RefreshTask refreshTask = new RefreshTask(this, 2);
    public final RefreshTask scrollTask = new RefreshTask(this, 3);
    public final PrefsListener prefListener = new PrefsListener(2, this);
    public ActionTask serverListener;
    public ProbeSession serverStore;

    public CountryAdapter(ArrayList entries, ProbeSession serverStore) {
        // Both the differ's background and main-thread executors are DiffExecutor instances rather
        // than the AsyncDifferConfig defaults.
        super(new AsyncDifferConfig.Builder(DIFF_CALLBACK).setMainThreadExecutor(new DiffExecutor()).setBackgroundThreadExecutor(new DiffExecutor()).build());
        ensureMainThread();
        // Set before any list is submitted or observer registered, since RecyclerView rejects this
        // call once the adapter has observers; getItemId depends on it.
        setHasStableIds(true);
        this.serverStore = serverStore;
        // servers must be filled before refreshItems at the end of the constructor, which builds
        // rows only from it.
        setItems(entries);
        // addIfAbsent keeps the adapter from being registered twice on the same session;
        // replaceData and destroy remove it again.
        this.serverStore.listeners.addIfAbsent(this);
        AppUtils.getPrefs().registerOnSharedPreferenceChangeListener(prefListener);
        // Builds and submits the first list at once, before any RecyclerView is attached, so the
        // scroll-anchor step in refreshItems is skipped.
        refreshItems();
    }

    /**
     * Only calls StateChecks.logError when the current looper is not the main one; it returns
     * nothing that the callers check.
     */
    public static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            StateChecks.logError("Country state must publish on main");
    }

    /** The row at position, for holders and tasks outside the adapter. */
    public final Object itemAt(int position) {
        return getItem(position);
    }

    /* Runs a refresh on the main thread */
    @Override
    public final void onRefresh() {
        runOnMain(new RefreshTask(this, 0));
    }

    @Override
    public final long getItemId(int pos) {
        // The placeholder always maps to id 0 and never enters stableIds. Example: the first call
        // for key 42 with nextId 1 returns 1, stores 42 to 1 and leaves nextId at 2; every later
        // call for 42 returns 1 again.
        ServerItem item = (ServerItem) getItem(pos);
        if (item.isPlaceholder) return 0L;
        Long key = item.key;
        Long id = (Long) stableIds.get(key);
        if (id == null) {
            id = nextId++;
            stableIds.put(key, id);
        }
        return id;
    }

    /**
     * The item animator is switched off here, and flags are prefetched as soon as a RecyclerView
     * is available.
     */
    @Override
    public final void onAttachedToRecyclerView(RecyclerView v) {
        recyclerView = v;
        v.setItemAnimator(null);
        // prefetchFlags returns early while recyclerView is null, so this call is the first one
        // that can load flags for entries set in the constructor.
        prefetchFlags();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Position-only bind with no payloads, so the whole row is rebound by
        // ServerRowHolder.bind.
        ServerRowHolder.bind((ServerRowHolder) holder, (ServerItem) getItem(pos));
    }

    /**
     * If every payload matches SwitchPredicate(1), only the flag image is reloaded, and
     * placeholders skip even that. Any other payload, or none at all, does a full bind.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder,
                        int pos, List payloads) {
        ServerRowHolder row = (ServerRowHolder) holder;
        if (!payloads.isEmpty()
                && payloads.stream().allMatch(new SwitchPredicate(1))) {
            ServerItem item = (ServerItem) getItem(pos);
            if (!item.isPlaceholder)
                row.loadFlagImage(item);
            return;
        }
        ServerRowHolder.bind(row, (ServerItem) getItem(pos));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                        int viewType) {
        // Inflated without attaching to parent; RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country, parent, false);
        // id always holds the view id being looked up, so when a lookup fails it names the first
        // missing view for the log message below; each view found is passed into the
        // ServerRowBinding.
        int id = R.id.country_open_toggle;
        if ((ImageView) view.findViewById(R.id.country_open_toggle) != null) {
            id = R.id.country_open_toggle_wrapper;
            LinearLayout toggleWrapper = (LinearLayout) view.findViewById(R.id.country_open_toggle_wrapper);
            if (toggleWrapper != null) {
                id = R.id.img_country_flag;
                SVGImageView flagView = (SVGImageView) view.findViewById(R.id.img_country_flag);
                if (flagView != null) {
                    id = R.id.img_electric;
                    ImageView electricView = (ImageView) view.findViewById(R.id.img_electric);
                    if (electricView != null) {
                        id = R.id.linear_country_flag;
                        if ((LinearLayout) view.findViewById(R.id.linear_country_flag) != null) {
                            id = R.id.linear_layout;
                            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
                            if (contentLayout != null) {
                                id = R.id.ping_container;
                                if ((LinearLayout) view.findViewById(R.id.ping_container) != null) {
                                    id = R.id.ping_layout;
                                    LinearLayout pingLayout = (LinearLayout) view.findViewById(R.id.ping_layout);
                                    if (pingLayout != null) {
                                        id = R.id.ping_progress;
                                        LottieAnimationView pingProgress = (LottieAnimationView) view.findViewById(
                                                R.id.ping_progress);
                                        if (pingProgress != null) {
                                            id = R.id.ping_text;
                                            TextView pingText = (TextView) view.findViewById(R.id.ping_text);
                                            if (pingText != null) {
                                                id = R.id.recycler_view_urls;
                                                RecyclerView urlsView = (RecyclerView) view.findViewById(
                                                        R.id.recycler_view_urls);
                                                if (urlsView != null) {
                                                    id = R.id.reset_results;
                                                    AppCompatImageButton resetButton = (AppCompatImageButton) view.findViewById(
                                                            R.id.reset_results);
                                                    if (resetButton != null) {
                                                        id = R.id.signal_holder;
                                                        if ((LinearLayout) view.findViewById(R.id.signal_holder) != null) {
                                                            id = R.id.strength_1;
                                                            View strength1 = view.findViewById(R.id.strength_1);
                                                            if (strength1 != null) {
                                                                id = R.id.strength_2;
                                                                View strength2 = view.findViewById(R.id.strength_2);
                                                                if (strength2 != null) {
                                                                    id = R.id.strength_3;
                                                                    View strength3 = view.findViewById(R.id.strength_3);
                                                                    if (strength3 != null) {
                                                                        id = R.id.strength_4;
                                                                        View strength4 = view.findViewById(R.id.strength_4);
                                                                        if (strength4 != null) {
                                                                            id = R.id.txt_country_name;
                                                                            TextView nameView = (TextView) view.findViewById(
                                                                                    R.id.txt_country_name);
                                                                            if (nameView != null) {
                                                                                // The root is cast to ALinearLayout, so the root
                                                                                // view of item_country must be of that type.
                                                                                ALinearLayout root = (ALinearLayout) view;
                                                                                ServerRowBinding binding = new ServerRowBinding(root,
                                                                                        toggleWrapper, flagView, electricView,
                                                                                        contentLayout, pingLayout, pingProgress,
                                                                                        pingText, urlsView, resetButton,
                                                                                        strength1, strength2, strength3,
                                                                                        strength4, nameView);
                                                                                return new ServerRowHolder(this, binding);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; the resource name of that id is logged and
        // null is returned instead of a holder.
        StateChecks.logMissing("Missing required view with ID: "
                .concat(view.getResources().getResourceName(id)));
        return null;
    }

    /**
     * This mirrors onAttachedToRecyclerView. It drops pending image loads, the scroll task and expansion state, and
     * releases the RecyclerView reference.
     */
    @Override
    public final void onDetachedFromRecyclerView(RecyclerView v) {
        rowFlasher.cancelAll();
        // scrollTask is removed through the RecyclerView passed in, before recyclerView is set to
        // null below.
        v.removeCallbacks(scrollTask);
        scheduled = false;
        expanded.clear();
        recyclerView = null;
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Only the flash for this row's root view is cancelled; the holder keeps its boundItem,
        // unlike in onViewRecycled.
        rowFlasher.cancel(((ServerRowHolder) holder).binding.root);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ServerRowHolder row = (ServerRowHolder) holder;
        rowFlasher.cancel(row.binding.root);
        // Clearing the bound item lets the recycled holder serve another row without keeping the
        // old ServerItem.
        row.boundItem = null;
    }

    /**
     * A null country code is queued as "". Codes already in flagPictures are skipped, and nothing is
     * submitted when none remain.
     */
    public final void prefetchFlags() {
        if (recyclerView == null || destroyed) return;
        // Passes the application context, so the queued task holds no reference to the
        // RecyclerView's own context.
        Context ctx = recyclerView.getContext().getApplicationContext();
        HashSet codes = new HashSet();
        for (Object o : servers) {
            String code = ((ServerEntry) o).countryCode;
            // Example: entries with codes de, fr and de give the set {de, fr}; if flagPictures
            // already holds de, one task is queued for fr alone.
            codes.add(code != null ? code : "");
        }
        codes.removeAll(flagPictures.keySet());
        if (!codes.isEmpty())
            executor.execute(new FlagLoadTask(this, codes, ctx));
    }

    /**
     * Arms selectionPending once a non-empty state has one pinned id per entry and a selection is
     * waiting; it neither runs the selection nor clears the flag, which refreshItems resets when
     * the state's generation changes.
     */
    public final void updateLoadedState(ServerListState state) {
        List entries = state.entries;
        if (!entries.isEmpty() && state.pinnedIds.size() == entries.size()
                && !selectionPending && selection != null)
            selectionPending = true;
    }

    public final void refreshItems() {
        ensureMainThread();
        // Drops a queued run of the refreshTask field, since this call does the work now; runs
        // posted by onRefresh are separate RefreshTask instances and are not removed here.
        mainHandler.removeCallbacks(refreshTask);
        refreshPending = false;
        // A destroyed adapter still clears the pending refresh above but builds nothing.
        if (destroyed) return;
        // While recyclerView.isComputingLayout() is true, the work is handed to onRefresh() and no list is built
        // here.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            onRefresh();
            return;
        }
        Map map;
        Set finished;
        // finishedCountries is copied while the session's lock is held, so later reads in this
        // method do not touch the live set.
        synchronized (serverStore) {
            map = serverStore.bestResultsByCountry();
            finished = Collections.unmodifiableSet(
                    new HashSet(serverStore.finishedCountries));
        }
        CountryRefresher r = CountryRefresher.INSTANCE;
        ProbeSession current = serverStore;
        HashSet pending = new HashSet();
        // Refresh progress counts only when this adapter's session is the one CountryRefresher is
        // running. A country is then pending if it is in refreshedCountries, or if it is in
        // countries and already finished; otherwise nothing is pending.
        if (current != null && current == r.runningProbe) {
            pending.addAll(r.refreshedCountries);
            for (Object item : r.countries) {
                Long country = (Long) item;
                if (finished.contains(country)) pending.add(country);
            }
        }
        // Read once so every row, the placeholder and the computed state all carry the same
        // generation.
        long refreshGeneration = r.generation;
        Set pend = Collections.unmodifiableSet(pending);
        ArrayList items = new ArrayList();
        HashSet failed = new HashSet();
        // last_server_id is read under a login-scoped key; -1 stands for no stored id, and the
        // placeholder row below is built with true in exactly that case.
        long lastId = AppUtils.getLong2(AppHelpers.loginKey(
                "last_server_id"), -1L);
        for (Object o : servers) {
            ServerEntry entry = (ServerEntry) o;
            boolean refreshing = pend.contains(entry.id);
            // Every pending row is also put into failed, which compute receives next to the sorted
            // items.
            if (refreshing) failed.add(entry.id);
            ProbeResult best = (ProbeResult) map.get(entry.id);
            // A country without a best result, or whose best result has no server, gets a null
            // server id; only a missing result gives latency 0.
            String bestId = best != null && best.server != null
                    ? best.server.id : null;
            long latency = best == null ? 0L : best.latencyMs;
            long wantedId = lastId;
            items.add(new ServerItem(entry, bestId,
                    latency, refreshing, wantedId == entry.id,
                    refreshGeneration, false));
        }
        // Sorted before compute, so the reducer sees rows in the order LongThenNameComparator
        // gives from the LongKeyExtractor key and FunctionSwitch(3).
        items.sort(new LongThenNameComparator(
                new LongKeyExtractor(0),
                new FunctionSwitch(3)));
        // The last connected country is stored per group; -1 means none and is passed to compute
        // as null.
        long lastCountry = AppUtils.getLong2(
                AppHelpers.loginKey("group_" + AppHelpers.getLastGroupId()
                        + "_last_connected_country"),
                -1L);
        ServerListState old = (ServerListState) stateReducer.current;
        ServerListState wanted = stateReducer.compute(
                refreshGeneration, items, failed,
                lastCountry == -1L ? null : Long.valueOf(lastCountry));
        // wanted is compared to old by reference: when compute hands back the same object, this
        // bookkeeping is skipped. A new generation drops a pending selection; a restart cancels
        // all flashes and clears expanded, otherwise the changed ids are added to it.
        if (wanted != old) {
            if (wanted.generation != old.generation)
                selectionPending = false;
            if (wanted.restart) {
                rowFlasher.cancelAll();
                expanded.clear();
            } else expanded.addAll(wanted.changedIds);
        }
        ArrayList data = new ArrayList();
        // The placeholder header goes first only when there are rows, so an empty state submits an
        // empty list. Its flags say whether no last server id is stored and whether
        // CountryRefresher can refresh now.
        if (!wanted.entries.isEmpty())
            data.add(new ServerItem(null, null, 0L, false,
                    lastId == -1L, refreshGeneration,
                    CountryRefresher.INSTANCE.canRefresh()));
        data.addAll(wanted.entries);
        // When data equals getCurrentList(), nothing is submitted and only updateLoadedState() runs.
        if (data.equals(getCurrentList()))
            {updateLoadedState(wanted);return;
        }
        LinearLayoutManager lm;
        View anchor;
        int pos;
        View anchorView;
        ScrollAnchor scrollAnchor;
        List old_1 = getCurrentList();
        // Rows keep their layout when placeholder flags and keys match position by position.
        boolean sameLayout = old_1.size() == data.size();
        if (sameLayout) {
            for (int idx = 0; idx < old_1.size(); idx++) {
                ServerItem before = (ServerItem) old_1.get(idx);
                ServerItem after = (ServerItem) data.get(idx);
                if (before.isPlaceholder != after.isPlaceholder
                        || before.key != after.key) {
                    sameLayout = false;
                    break;
                }
            }
        }
        // scrollTop is true whenever rows were added, removed or reordered. Example: old [header,
        // A, B] and new [header, B, A] have the same size, but index 1 differs, so scrollTop is
        // true.
        boolean scrollTop = !sameLayout;
        scrollAnchor = null;
        if (scrollTop && recyclerView != null
                && recyclerView.getLayoutManager()
                        instanceof LinearLayoutManager) {
            lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The anchor comes from the list still on screen, before submitList replaces it: the
            // first visible view's position, its stable id and its top offset inside the padding.
            // Without such a view the anchor stays null.
            anchor = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
            pos = anchor == null ? -1 : lm.getPosition(anchor);
            anchorView = lm.findViewByPosition(pos);
            if (pos >= 0 && pos < getItemCount()
                    && anchorView != null) {
                long anchorId = getItemId(pos);
                int top = anchorView.getTop()
                        - recyclerView.getPaddingTop();
                scrollAnchor = new ScrollAnchor(pos, top, anchorId);
            }
        }
        // The list is wrapped unmodifiable; submitList runs ScrollRestoreTask with scrollTop, the
        // anchor and the new state once the diff has been committed.
        submitList(Collections.unmodifiableList(data), new ScrollRestoreTask(this,
                scrollTop, scrollAnchor, wanted));
    }

    public final void replaceData(ArrayList entries,
                                  ProbeSession store) {
        ensureMainThread();
        if (destroyed) return;
        // Flashes and expansion state are dropped before the new entries are set, whether or not
        // the session changes.
        rowFlasher.cancelAll();
        expanded.clear();
        setItems(entries);
        // A null store keeps the current session. A different one moves the listener registration
        // over and drops any pending selection; the same store changes nothing here.
        if (store != null && serverStore != store) {
            serverStore.listeners.remove(this);
            serverStore = store;
            serverStore.listeners.addIfAbsent(this);
            selectionPending = false;
        }
        // Unlike the constructor, this also calls prefetchFlags, so flags for new country codes
        // load while a RecyclerView is attached.
        refreshItems();
        prefetchFlags();
    }

    public final void runOnMain(Runnable job) {
        // On the main thread the job runs at once, inside the caller; from any other thread it is
        // posted to mainHandler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.run();
            return;
        }
        mainHandler.post(job);
    }

    public final void setVisible(boolean isVisible) {
        ensureMainThread();
        visible = isVisible;
        // Hiding stops flashes and clears expansion without touching the list; showing again
        // requests a full refresh through onRefresh.
        if (!isVisible) {
            rowFlasher.cancelAll();
            expanded.clear();
            return;
        }
        onRefresh();
    }

    /**
     * Entries are deduplicated by id, with the first one winning and order kept. Null entries, and
     * entries with null servers or none matching SwitchPredicate(2), are dropped.
     */
    public final void setItems(ArrayList entries) {
        LinkedHashMap m = new LinkedHashMap();
        for (Object o : entries) {
            ServerEntry e = (ServerEntry) o;
            // Example: A with id 1, B with id 2 and C with id 1 leave A then B; C is dropped
            // before the server check below.
            if (e != null) m.putIfAbsent(e.id, e);
        }
        // servers is cleared only after the map is built, then refilled with the entries that pass
        // the filter.
        servers.clear();
        for (Object o : m.values()) {
            ServerEntry e = (ServerEntry) o;
            ArrayList s = e.servers;
            if (s != null && s.stream().anyMatch(
                    new SwitchPredicate(2))) servers.add(e);
        }
    }

    /**
     * A second call does nothing. Every queued main-thread message is removed and the executor is
     * interrupted, so no refresh or flag load runs afterwards.
     */
    public final void destroy() {
        ensureMainThread();
        if (destroyed) return;
        destroyed = true;
        rowFlasher.cancelAll();
        expanded.clear();
        mainHandler.removeCallbacksAndMessages(null);
        if (recyclerView != null)
            recyclerView.removeCallbacks(scrollTask);
        // Undoes both registrations made in the constructor: the session listener and the
        // preferences listener.
        serverStore.listeners.remove(this);
        AppUtils.getPrefs().unregisterOnSharedPreferenceChangeListener(prefListener);
        executor.shutdownNow();
    }
}
