/*
 * Each instance stores one deferred job as data: the creator fixes kind, target and payload, and
 * run later performs the matching case. Kinds 12 and 13 work as a pair: 12 scans the installed
 * apps, checking the sheet's destroyed flag and the thread's interrupt flag, then posts a kind 13
 * task through the sheet's mainHandler, and that task builds the adapter. Every case first
 * rechecks the current state of the object it acts on, such as destroyed, cancelled, the pending
 * job or the probe state, because that state may have changed between posting and running.
 */
package app.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;

import com.lanvonia.vpn.client.Residential.ResidentialManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.adapters.CountryAdapter;
import app.adapters.PerAppAdapter;
import app.adapters.MultiRowAdapter;
import app.adapters.ServerItem;
import app.config.AppInfo;
import app.core.KeyBuilder;
import app.messaging.ConfigHolder;
import app.residential.TrafficQuota;
import app.probe.RefreshCallback;
import probe.ProbeSession;
import app.probe.TrackedProbeTask;
import app.model.Session;
import app.sheets.AccountSheet;
import app.sheets.CountrySelectSheet;
import app.sheets.PerAppSheet;

/**
 * One Runnable for many jobs: kind picks the case, which casts target and payload to the types
 * that case expects; pairing a kind with other operand types fails with ClassCastException.
 */
public final class TargetTask implements Runnable {
    /**
     * Selects the case in run; any value not listed there goes to the default case.
     */
    public final int kind;
    /**
     * Second operand, whose type depends on kind: for example a Context for 12, a sorted ArrayList
     * for 13 or a HashMap for the default case.
     */
    public final Object payload;
    /**
     * The object acted on: a manager, sheet, adapter, probe task or session, depending on kind.
     */
    public final Object target;

    /**
     * The arguments come in target-then-payload order, which differs from the order of the field
     * declarations.
     */
    public TargetTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every case ends in return, so no case falls through into the next one.
        switch (kind) {
            case 4:
                final ResidentialManager target = (ResidentialManager) this.target;
                final ConfigHolder creatingTask = (ConfigHolder) this.payload;
                target.pendingRunnable = null;
                // Acts only if creatingTask is still the pending job; a newer job is left running.
                // pendingRunnable is cleared either way.
                if (target.pendingJob == creatingTask) {
                    creatingTask.cancel();
                    // pendingJob is cleared and stale is set before notifyObservers runs, so any
                    // observer called there already sees no pending job and the data marked stale.
                    target.pendingJob = null;
                    target.stale = true;
                    target.notifyObservers();
                    target.scheduleNextRefresh();
                }
                return;
            case 11:
                KeyBuilder builder = (KeyBuilder) this.target;
                Session entry = (Session) this.payload;
                // The rows belong to the AccountSheet held in the builder's owner field.
                MultiRowAdapter adapter = ((AccountSheet) builder.owner).sessionAdapter;

                // indexOf matches by equals and finds only the first match. A session that was
                // already removed gives -1, which changes nothing, so running the same task twice
                // has no further effect.
                int index = adapter.items.indexOf(entry);
                if (index != -1) {
                    adapter.items.remove(index);
                    adapter.notifyItemRangeRemoved(index, 1);
                    // Rows after the removed one shift up, so everything from index to the end is
                    // rebound: removing index 2 of 5 leaves 4 items and rebinds 2 rows.
                    adapter.notifyItemRangeChanged(index, adapter.items.size() - index, null);
                }
                return;
            case 12:
                PerAppSheet sheet = (PerAppSheet) this.target;
                Context perAppSheetContext = (Context) this.payload;
                // The app scan is slow, so destroyed and interrupt are checked before and after
                // it; a null context does nothing.
                if (perAppSheetContext != null) {
                    if (sheet.destroyed) {
                        return;
                    } else if (Thread.currentThread().isInterrupted()) {
                        return;
                    } else {
                        java.util.ArrayList list = new java.util.ArrayList();
                        // 128 is GET_META_DATA. Only launchable apps other than this one are
                        // listed.
                        List installedApps = perAppSheetContext.getPackageManager().getInstalledApplications(128);
                        int i = 0;
                        while (i < installedApps.size()) {
                            ApplicationInfo info = (ApplicationInfo) installedApps.get(i);
                            // A package is skipped if its name is this app's own or if it has no
                            // launch intent.
                            if (!info.packageName.equals(perAppSheetContext.getPackageName()) && perAppSheetContext.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                                AppInfo item = new AppInfo();
                                item.name = "";
                                item.packageName = "";
                                // The label and the icon are each loaded through the package
                                // manager, once per listed app.
                                item.name = info.loadLabel(perAppSheetContext.getPackageManager()).toString();
                                item.packageName = info.packageName;
                                item.icon = info.loadIcon(perAppSheetContext.getPackageManager());
                                list.add(item);
                            }
                            i += 1;
                        }
                        if (sheet.destroyed) {
                            return;
                        } else if (Thread.currentThread().isInterrupted()) {
                            return;
                        } else {
                            // The sheet itself serves as the Comparator that orders the rows.
                            Collections.sort(list, sheet);
                            // The sorted copy is handed to the main thread as kind 13.
                            ArrayList sortedApps = new ArrayList(list);
                            // Because of this post, the views are touched only on the thread of
                            // the sheet's handler and never on the scanning thread.
                            sheet.mainHandler.post(new TargetTask(13, sheet, sortedApps));
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 13:
                PerAppSheet callback5 = (PerAppSheet) this.target;
                ArrayList arrayList = (ArrayList) this.payload;
                boolean isDestroyed = callback5.destroyed;
                // Results apply only while the sheet is alive, attached and every view exists;
                // destroyed and appList are checked again after filtering.
                if (!isDestroyed && callback5.isAdded()) {
                    View rootView = callback5.getView();
                    if (rootView != null) {
                        if (callback5.appList != null) {
                            if (callback5.loadingLayout != null) {
                                if (callback5.contentLayout != null) {
                                    if (callback5.searchInput != null) {
                                        // allApps keeps the full scan result, and the new adapter
                                        // receives both that list and the filtered subset.
                                        callback5.allApps = arrayList;
                                        Context context = rootView.getContext();
                                        String query = callback5.searchInput.getText().toString();
                                        // The list is filtered by the current search text so a
                                        // query typed during loading still applies.
                                        java.util.ArrayList filteredApps = callback5.filterApps(query);
                                        isDestroyed = callback5.destroyed;
                                        if (!isDestroyed && callback5.appList != null) {
                                            if (callback5.loadingLayout != null) {
                                                if (callback5.contentLayout != null) {
                                                    callback5.adapter = new PerAppAdapter(context, filteredApps, callback5.allApps);
                                                    callback5.appList.setAdapter(callback5.adapter);
                                                    // 8 is View.GONE and 0 is View.VISIBLE.
                                                    callback5.loadingLayout.setVisibility(8);
                                                    callback5.appList.setVisibility(0);
                                                    callback5.contentLayout.setVisibility(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            case 14:
                CountrySelectSheet countrySheet = (CountrySelectSheet) this.target;
                String stagedTab = (String) this.payload;
                // Without a sheetView the change is dropped.
                if (countrySheet.sheetView != null) {
                    // A null tab or "username" shows the residential panel with an unknown quota
                    // and not ready; any other tab resets the country list.
                    if (stagedTab == null || stagedTab.equals("username")) {
                        countrySheet.residentialEnabled = true;
                        countrySheet.residentialReady = false;
                        // The panel receives the unknown quota as its state until real data
                        // replaces it.
                        countrySheet.panelState = TrafficQuota.unknownQuota();
                        countrySheet.residentialPanel
                            .updateLocations(countrySheet.panelState);
                    } else {
                        countrySheet.resetCountries();
                    }
                    // Both branches refresh the tab panels. The country list is reloaded only when
                    // it has been created.
                    countrySheet.updateTabPanels();
                    if (countrySheet.countryList != null) {
                        countrySheet.loadCountries();
                    }
                }
                return;
            case 15:
                TrackedProbeTask task = (TrackedProbeTask) this.target;
                Runnable callback = (Runnable) this.payload;
                // state is read with get(), and the callback runs only when the value is exactly
                // 1. Any other value drops the callback, and nothing in this code runs it again.
                if (task.state.get() == 1) {
                    callback.run();
                }
                return;
            case 16:
                ProbeSession session = (ProbeSession) this.target;
                RefreshCallback refreshCallback = (RefreshCallback) this.payload;
                // The cancelled flag is read when run executes, not when the task is created, so a
                // cancellation made in between still suppresses the refresh.
                if (!session.cancelled) {
                    refreshCallback.onRefresh();
                }
                return;
            case 22:
                CountryAdapter adapter1 = (CountryAdapter) this.target;
                ProbeSession serverStore = (ProbeSession) this.payload;
                // Ignored when destroyed, given null, or given the current store.
                if (!adapter1.destroyed && serverStore != null && (serverStore != adapter1.serverStore)) {
                    if (adapter1.serverStore != serverStore) {
                        // The adapter leaves the old store's listeners before joining the new one,
                        // so it hears from one store at a time; addIfAbsent prevents a duplicate
                        // entry.
                        adapter1.serverStore.listeners.remove(adapter1);
                        adapter1.serverStore = serverStore;
                        serverStore.listeners.addIfAbsent(adapter1);
                        // selectionPending is reset only when the store actually changes.
                        adapter1.selectionPending = false;
                    }
                    // refreshItems runs after the swap, so it reads the new store.
                    adapter1.refreshItems();
                }
                return;
            default:
                // Any kind not listed above ends up here and is cast to a CountryAdapter and a
                // HashMap.
                CountryAdapter adapter2 = (CountryAdapter) this.target;
                HashMap flagPictures = (HashMap) this.payload;

                if (adapter2.destroyed) {
                    return;
                } else {
                    // New results are merged into the adapter's map; only rows whose country is
                    // among them are rebound, passing "flag" as the payload.
                    adapter2.flagPictures.putAll(flagPictures);
                    // putAll overwrites a country that is already in the map with the newer
                    // picture. Example: with 10 rows and results for two countries, only the rows
                    // of those two countries receive notifyItemChanged, and the "flag" payload
                    // allows a partial rebind.
                    int position = 0;
                    while (position < adapter2.getItemCount()) {
                        // Each row from itemAt is cast to ServerItem, so every row must be one.
                        if (flagPictures.containsKey(((ServerItem) adapter2.itemAt(position)).country)) {
                            adapter2.notifyItemChanged(position, "flag");
                        }
                        position++;
                    }
                    return;
                }
        }
    }
}
