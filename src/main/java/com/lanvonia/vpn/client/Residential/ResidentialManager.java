/*
 * Keeps one shared, mutable view of residential proxy nodes: their catalog, per-node latency, the
 * traffic quota and the scan state. onVpnStateChanged builds a state key from the session
 * generation, a username/URL hash and the residential flag, and resets everything when that key
 * changes. startRefresh submits a ProbeTask to a single background executor. applyCatalog accepts
 * the result only if sessionId, stateKey and pendingJob still match the values captured at
 * submission. It then merges pings, rewrites the stored probe state, persists traffic counts,
 * rebuilds the summary and starts a latency scan, whose finished ASNs measureAsns folds into
 * pingByNode. Most state changes expect the main thread, and observers are plain Runnables run
 * after each visible change.
 */
package com.lanvonia.vpn.client.Residential;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.callbacks.MultiDispatcher;
import app.config.ProxyConfig;
import app.core.AppHelpers;
import core.FetchResult;
import app.dispatch2.MultiTypeHandler;
import logging.StateChecks;
import app.messaging.ConfigHolder;
import app.probe.GuardedRunnable;
import app.probe.ProbeResult;
import probe.ProbeSession;
import app.residential.TrafficQuota;
import app.residential.VpnLocation;
import app.model.AccountInfo;
import app.model.ServerCatalog;
import app.model.ServerEntry;
import app.model.ServerEndpoint;
import app.storage.AppUtils;

import com.lanvonia.vpn.client.Activity.ConnectedActivity;
import com.lanvonia.vpn.client.Api.NamedThreadFactory;
import com.lanvonia.vpn.client.App;

import java.util.Comparator;
import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ResidentialManager {
    /**
     * The single shared instance. Its fields are public and mutable, and checkMainThread only logs
     * when a method runs off the main looper, so nothing stops a call from another thread.
     */
    public static final ResidentialManager INSTANCE = new ResidentialManager();
    public final MultiTypeHandler cache;
    public final ResidentialProbe store;
    public final Handler mainHandler;
    public final ExecutorService executor;
    /**
     * Last known used and total bytes, with -1 meaning unknown. It also holds the storage key and
     * account digest that the persisted "1|digest|used|total" string is checked against.
     */
    public final TrafficCacheEntry trafficCache;
    /**
     * Observer Runnables run by notifyObservers. The copy-on-write set ignores duplicates and lets
     * observers be added or removed while a notification is in progress.
     */
    public final CopyOnWriteArraySet observers;
    /**
     * Latency in ms keyed by full node id "residential:<accountHash>:<nodeId>". A value of -1
     * records a probe that did not succeed, and a missing key means the node has not been
     * measured.
     */
    public final HashMap pingByNode;
    /**
     * elapsedRealtime at which measureAsns last folded results for each ASN. getNodesFor uses it
     * for its 120 s freshness check.
     */
    public final HashMap lastScanByAsn;
    /**
     * ASNs that count as measured in the current revision, either preserved from earlier successes
     * or completed by measureAsns. Its add() return value keeps each ASN from being folded twice
     * per round.
     */
    public final HashSet scannedAsns;
    /**
     * Running latency scan, or null. startScan does nothing while it is set, and measureAsns reads
     * its results.
     */
    public ProbeSession activeScan;
    /**
     * In-flight catalog fetch. While it is non-null, startRefresh does not start another fetch and
     * scheduleNextRefresh posts no timer.
     */
    public ConfigHolder pendingJob;
    /**
     * Delayed task posted by scheduleRefresh for the pending job. It is tracked so
     * cancelPendingRefresh can remove it.
     */
    public app.tasks.TargetTask pendingRunnable;
    public final Runnable refreshRunnable;
    public final app.tasks.PayloadTask scanRunnable;
    public Context appContext;
    /**
     * Starts empty, so the first onVpnStateChanged always counts as a state change.
     */
    public String stateKey;
    public String accountHash;
    public String subscriptionUrl;
    public String scanTestUrl;
    public String networkKey;
    public boolean active;
    public boolean enabled;
    public boolean foreground;
    public boolean refreshing;
    public boolean stale;
    public boolean scanAllowed;
    public boolean resolved;
    public boolean unsuccessfulOnly;
    /**
     * Bumped on every state change and every forced refresh, so results from older fetches and
     * scans are recognised and dropped.
     */
    public long sessionId;
    /**
     * Bumped whenever scan data is invalidated or a new scan round starts, and carried into the
     * TrafficQuota summary.
     */
    public long revision;
    public ResidentialSubscription catalog;
    public String catalogSource;
    public TrafficQuota catalogSummary;
    public TrafficQuota cachedSummary;
    /**
     * The three timestamps below are elapsedRealtime millis, where 0 means "never".
     */
    public long lastScanTime;
    public long lastRequestTime;
    public long catalogSyncTime;

    public ResidentialManager() {
        MultiTypeHandler handler = new MultiTypeHandler();
        ResidentialProbe probe = new ResidentialProbe();
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        TrafficCacheEntry entry = new TrafficCacheEntry();
        entry.usedBytes = -1L;
        entry.totalBytes = -1L;
        trafficCache = entry;
        observers = new CopyOnWriteArraySet();
        pingByNode = new HashMap();
        lastScanByAsn = new HashMap();
        stateKey = "";
        scannedAsns = new HashSet();
        // Starting at -60000 makes the first interval check pass at once. For example, at
        // elapsedRealtime 5000 the gap is 65000, which is at least the 60000 or 30000 interval.
        lastRequestTime = -60_000L;
        scanAllowed = true;
        catalogSummary = TrafficQuota.unknownQuota();
        cachedSummary = TrafficQuota.unknownQuota();
        // Periodic tick: a non-forced refresh (skipped until a context is known), then it re-arms
        // itself through scheduleNextRefresh.
        refreshRunnable = () -> { if (appContext != null) startRefresh(appContext, false); scheduleNextRefresh(); };
        // Posted to mainHandler elsewhere. stopScan removes it so a cancelled scan is not
        // restarted.
        scanRunnable = new app.tasks.PayloadTask(10, this);
        cache = handler;
        store = probe;
    }

    /**
     * Logs a message instead of throwing, so code that runs off the main thread still continues.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        StateChecks.logMessage("Residential state must update on main");
    }

    /**
     * Entry point whenever VPN or account state changes. It computes the new state key, leaves
     * most state alone when the key is unchanged, and otherwise cancels all work and rebuilds from
     * stored data.
     */
    public final void onVpnStateChanged(MultiDispatcher multiDispatcher) {
        checkMainThread();
        SubscriptionConfig serverInfo = null;
        // The subscription is taken from the catalog first, then from the catalog's account as a
        // fallback.
        ServerCatalog serverCatalog = multiDispatcher != null ? (ServerCatalog) multiDispatcher.delegate : null;
        if (serverCatalog != null) {
            serverInfo = serverCatalog.subscription;
            if (serverInfo == null) {
                AccountInfo accountInfo = serverCatalog.account;
                serverInfo = accountInfo != null ? accountInfo.subscription : null;
            }
        }
        // False when there is no dispatcher, which makes subscriptionUrl empty below.
        boolean isResidentialAccount = multiDispatcher != null && multiDispatcher.isResidentialAccount();
        // Residential accounts must have server info available here, because its URL is read
        // without a null check.
        String subscriptionUrl = isResidentialAccount ? serverInfo.subscriptionUrl : "";
        // The key has the form "<generation>:<sha256 of username|subscription URL>:<residential flag>". A
        // change in any of these parts counts as a new state and resets everything below.
        String newStateKey = (AppHelpers.sessionGeneration + ":") +
                ResidentialSubscription.sha256Hex(AppHelpers.getUsername() + "|" + subscriptionUrl) +
                ":" + isResidentialAccount;

        // Snapshot of the login data. isNetworkCurrent compares it with the live value to detect a
        // switch made without a state update.
        networkKey = AppHelpers.getLoginData();
        // With an unchanged state, only a changed test URL triggers a rescan; the refresh timer
        // is always re-armed.
        if (stateKey.equals(newStateKey)) {
            if (updateTestUrl()) {
                rebuildSummary();
                notifyObservers();
                startScan();
            }
            scheduleNextRefresh();
            return;
        }

        // Invalidates any fetch or scan started under the previous state before its result can be
        // applied.
        sessionId++;
        // Only a previous, non-empty state has stored traffic counts to forget. Those counts are
        // removed under the old storage key before it is replaced.
        if (!stateKey.isEmpty()) {
            TrafficCacheEntry entry = trafficCache;
            entry.totalBytes = -1L;
            entry.usedBytes = -1L;
            entry.savedValue = null;
            try {
                String storageKey = entry.storageKey;
                if (storageKey != null) AppUtils.removeList(storageKey);
            } catch (RuntimeException error) {
            }
        }
        // Reloads traffic counts under the key for the current login. The digest ties the stored
        // value to this username and subscription URL.
        TrafficCacheEntry entry2 = trafficCache;
        String username = AppHelpers.getUsername();
        entry2.storageKey = AppHelpers.loginKey("residential_traffic_v1");
        entry2.accountDigest = ResidentialSubscription.sha256Hex(username + "\n" + subscriptionUrl);
        entry2.totalBytes = -1L;
        entry2.usedBytes = -1L;
        entry2.savedValue = null;
        try {
            String key = entry2.storageKey;
            String savedValue = AppUtils.getString3(key, "");

            // The stored value must be "1|<accountDigest>|<used>|<total>" with both counts in
            // digits. Example: "1|<digest>|1024|4096" loads usedBytes 1024 and totalBytes 4096. A
            // value with a different digest, such as one from another subscription, is ignored and the
            // counts stay -1.
            if (savedValue != null && savedValue.length() <= 256) {
                // Splitting with limit -1 keeps trailing empty fields, so a value like "1|d|5|"
                // yields four parts and fails the digit check instead of being misread.
                String[] parts = savedValue.split("\\|", -1);
                if (parts.length == 4 && "1".equals(parts[0]) && entry2.accountDigest.equals(parts[1]) && parts[2].matches("[0-9]+") && parts[3].matches("[0-9]+")) {
                    long parseLong = Long.parseLong(parts[2]);
                    long parseLong2 = Long.parseLong(parts[3]);
                    entry2.usedBytes = parseLong;
                    entry2.totalBytes = parseLong2;
                    entry2.savedValue = savedValue;
                }
            }
        } catch (RuntimeException error2) {
        }
        // Non-residential accounts keep no traffic counts, so any value just loaded is dropped and
        // deleted from storage.
        if (!isResidentialAccount) {
            TrafficCacheEntry entry3 = trafficCache;
            entry3.totalBytes = -1L;
            entry3.usedBytes = -1L;
            entry3.savedValue = null;
            try {
                String storageKey = entry3.storageKey;
                if (storageKey != null) AppUtils.removeList(storageKey);
            } catch (RuntimeException error3) {
            }
        }
        // The timer, fetch and scan are all stopped before the key changes, so none of them can
        // write into the new state.
        cancelPendingRefresh();
        ConfigHolder configHolder = pendingJob;
        if (configHolder != null) configHolder.cancel();
        pendingJob = null;
        refreshing = false;
        stale = false;
        stopScan();
        // After this point isStateMatching and isNetworkCurrent compare against the new account
        // and network.
        stateKey = newStateKey;
        enabled = isResidentialAccount;
        this.subscriptionUrl = subscriptionUrl;
        accountHash = ResidentialSubscription.sha256Hex(AppHelpers.getUsername());
        String testUrl = AppHelpers.getTestUrl();
        String trimmedTest;
        if (testUrl != null) trimmedTest = testUrl.trim(); else trimmedTest = "";
        scanTestUrl = trimmedTest;
        // Reopens the stored probe state for this account, subscription and test URL.
        // rebuildDisplayCache then derives cachedSummary from it, which lets getSummary show rows
        // before any catalog arrives.
        store.init(accountHash, subscriptionUrl, trimmedTest);
        rebuildDisplayCache();
        resolved = false;
        scannedAsns.clear();
        revision++;
        catalog = null;
        catalogSource = null;
        pingByNode.clear();
        lastScanByAsn.clear();
        lastScanTime = 0L;
        catalogSyncTime = 0L;
        // Resetting this lets the next startRefresh pass its interval throttle at once.
        lastRequestTime = -60000L;
        catalogSummary = TrafficQuota.unknownQuota();
        // A stored residential selection is turned off once the account no longer has residential
        // access.
        if (!enabled && AppHelpers.isResidentialSelected()) {
            AppUtils.putBoolean(AppHelpers.loginKey("residential_selected"), false);
        }
        notifyObservers();
        scheduleNextRefresh();
    }

    /**
     * Returns ProxyConfig nodes for one ASN, or an empty list when disabled, after a network or
     * account switch, or before the summary is known. An unknown ASN also yields an empty list.
     */
    public final ArrayList getNodesFor(String asn) {
        checkMainThread();
        ArrayList arrayList = new ArrayList();
        // catalogSummary is known only after rebuildSummary has run on a loaded catalog.
        if (!enabled || !isNetworkCurrent() || !catalogSummary.isKnown()) {
            return arrayList;
        }
        AsnGroup group = findAsn(asn);
        if (group != null) {
            arrayList.addAll(buildNodes(group));
        }
        Long lastScan = (Long) lastScanByAsn.get(asn);
        // Results are sorted only when this ASN and the whole scan are both under 120 s old and
        // the test URL has not changed since.
        if (lastScanTime > 0 && lastScan != null && SystemClock.elapsedRealtime() - lastScan <= 120000 && SystemClock.elapsedRealtime() - lastScanTime <= 120000) {
            String testUrl = AppHelpers.getTestUrl();
            if (Objects.equals(scanTestUrl, testUrl == null ? "" : testUrl.trim())) {
                arrayList.sort(Comparator.comparingLong(new LoadOrderFunction(this)));
            }
        }
        return arrayList;
    }

    /**
     * When switched on it refreshes without force, scans and re-arms the timer. When switched off,
     * scheduleNextRefresh only removes the timer unless foreground or refreshing still hold, and
     * the running scan is cancelled.
     */
    public final void onEnabledChanged(Context context, boolean active) {
        checkMainThread();
        appContext = context.getApplicationContext();
        this.active = active;
        if (active) {
            startRefresh(context, false);
            startScan();
            scheduleNextRefresh();
        } else {
            scheduleNextRefresh();
            stopScan();
        }
    }

    /**
     * Only a hidden-to-visible transition requests a refresh. Every visible call also re-arms the
     * pending-job timer.
     */
    public final void onVisibilityChanged(ConnectedActivity activity, boolean visible) {
        checkMainThread();
        appContext = activity.getApplicationContext();
        // Compared before assignment so repeated "visible" calls do not trigger repeated
        // refreshes.
        boolean changed = foreground != visible;
        foreground = visible;
        if (visible && changed) {
            requestRefresh(activity, false);
        }
        if (visible) {
            scheduleRefresh();
        }
        scheduleNextRefresh();
    }

    /**
     * Throttled refresh for user-facing triggers. A fetch that does start always runs with
     * force=true, which skips the interval checks inside startRefresh.
     */
    public final void requestRefresh(Context context, boolean force) {
        checkMainThread();
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        if (!enabled || !isNetworkCurrent()) return;
        // While the data is stale, requests are limited to one per 30 s counted from the last
        // fetch.
        if (stale && SystemClock.elapsedRealtime() - lastRequestTime < 30_000L) return;
        // A non-forced request is skipped when a non-stale catalog synced under 30 s ago. For
        // example, a sync 10 s ago returns here.
        if (!force && catalog != null && !stale && SystemClock.elapsedRealtime() - catalogSyncTime < 30_000L) {
            return;
        }
        // An in-flight fetch is left running, and only its timeout is re-armed below.
        if (pendingJob == null) {
            startRefresh(context, true);
        }
        scheduleRefresh();
    }

    /**
     * Starts a catalog fetch on the executor unless one is pending or the interval throttle
     * applies. A forced call first abandons any pending fetch.
     */
    public final void startRefresh(Context context, boolean force) {
        checkMainThread();
        appContext = context.getApplicationContext();
        if (!enabled || !isNetworkCurrent()) return;
        // Bumping sessionId makes the abandoned ProbeTask's later result fail the guard in
        // applyCatalog.
        if (force && pendingJob != null) {
            cancelPendingRefresh();
            sessionId++;
            pendingJob.cancel();
            pendingJob = null;
            stopScan();
        }
        if (pendingJob != null) return;
        // The interval is 30 s when foreground or refreshing and 60 s otherwise. For example, with
        // foreground set and the last request 20 s ago, nothing starts.
        if (!force && SystemClock.elapsedRealtime() - lastRequestTime < getRefreshInterval()) return;
        if (!force && catalog != null && SystemClock.elapsedRealtime() - catalogSyncTime < getRefreshInterval()) return;
        // Stamped before submission, because scheduleRefresh measures its 10 s deadline from this
        // time.
        lastRequestTime = SystemClock.elapsedRealtime();
        // Captured values that ProbeTask hands back to applyCatalog to prove the result still
        // belongs to the current state.
        long sessionProbeId = sessionId;
        String probeStateKey = stateKey;
        ConfigHolder job = new ConfigHolder(2, cache, subscriptionUrl);
        pendingJob = job;
        if (foreground || refreshing || force) {
            scheduleRefresh();
        }
        notifyObservers();
        // The executor has a single thread, so fetches never run concurrently with each other.
        executor.execute(new ProbeTask(this, job, sessionProbeId, probeStateKey));
    }

    /**
     * Applies a fetched catalog. Any mismatch of session, state key or pending job means the
     * result is outdated and is ignored without side effects.
     */
    public static void applyCatalog(ResidentialManager manager, long sessionId, String stateKey, ConfigHolder pending, FetchResult loaded) {
        // pendingJob is compared by identity, so a result from a cancelled and replaced job is
        // rejected even within the same session.
        if (sessionId != manager.sessionId || !manager.stateKey.equals(stateKey) || manager.pendingJob != pending) return;
        manager.cancelPendingRefresh();
        manager.pendingJob = null;
        // After a network or account switch the result is dropped, but the job is already cleared
        // so a new fetch can start.
        if (!manager.isNetworkCurrent()) return;
        // Node sets are compared as "asn:id" pairs. Any added, removed or moved node restarts
        // scanning and starts a new revision.
        HashSet<String> previousNodes = nodeKeys(manager.catalog);
        ResidentialSubscription catalog = (ResidentialSubscription) loaded.subscription;
        if (!previousNodes.equals(nodeKeys(catalog))) {
            manager.stopScan();
            manager.lastScanTime = 0;
            manager.lastScanByAsn.clear();
            manager.scannedAsns.clear();
            manager.revision++;
        }
        // Keeps a ping only when its node id appears under the same ASN in both old and new
        // catalogs. For example, a node that moved from AS1 into an existing AS2 loses its ping.
        if (manager.catalog != null) {
            HashSet<String> keptKeys = new HashSet<>();
            for (AsnGroup group : catalog.groups) {
                AsnGroup previous = manager.findAsn(group.asn);
                if (previous == null) continue;
                HashSet<String> oldServerIds = new HashSet<>();
                for (NodeEntry entry : previous.entries) {
                    oldServerIds.add(entry.id);
                }
                for (NodeEntry entry : group.entries) {
                    if (oldServerIds.contains(entry.id)) {
                        keptKeys.add("residential:" + manager.accountHash + ":" + entry.id);
                    }
                }
            }
            // Prunes by full node key, the same format buildNodes assigns to ProxyConfig.id.
            manager.pingByNode.keySet().retainAll(keptKeys);
        }
        manager.catalog = catalog;
        manager.catalogSource = (String) loaded.userInfo;
        manager.stale = false;
        // Restores the user's selection. A stored ASN wins, and only when none is stored is the
        // first group with a node in the stored country used.
        String selectedAsn = AppUtils.getString3(AppHelpers.loginKey("residential_asn"), "");
        // A stored ASN missing from the new catalog leaves selectedGroup null, so the stored
        // values are not rewritten.
        AsnGroup selectedGroup = manager.findAsn(selectedAsn);
        if (selectedAsn.isEmpty()) {
            String selectedCountry = AppUtils.getString3(AppHelpers.loginKey("residential_country"), "");
            for (AsnGroup candidate : manager.catalog.groups) {
                for (NodeEntry server : candidate.entries) {
                    if (server.countryCode.equals(selectedCountry)) {
                        selectedGroup = candidate;
                        break;
                    }
                }
                if (selectedGroup != null) break;
            }
        }
        if (selectedGroup != null) {
            String asn = selectedGroup.asn;
            String countryCode = selectedGroup.countryCode;
            AppUtils.putString(AppHelpers.loginKey("residential_asn"), asn);
            AppUtils.putString(AppHelpers.loginKey("residential_country"), countryCode);
        }
        manager.catalogSyncTime = SystemClock.elapsedRealtime();
        // Second prune against every node in the new catalog. It also applies when there was no
        // previous catalog.
        HashSet<String> validNodeKeys = new HashSet<>();
        for (AsnGroup group : manager.catalog.groups) {
            for (NodeEntry server : group.entries) {
                validNodeKeys.add("residential:" + manager.accountHash + ":" + server.id);
            }
        }
        manager.pingByNode.keySet().retainAll(validNodeKeys);
        // If the test URL changed meanwhile, this clears all pings and reopens the stored probe
        // state before it is read below.
        manager.updateTestUrl();

        // Collects stored pings for current catalog nodes as "asn:id" keys. Values below -1 are
        // skipped, while -1, a recorded failure, is kept.
        ResidentialProbe probe = manager.store;
        ResidentialSubscription currentCatalog = manager.catalog;
        Map restoredPings;
        if (currentCatalog == null) {
            restoredPings = Collections.EMPTY_MAP;
        } else {
            restoredPings = new HashMap();
            for (AsnGroup group : currentCatalog.groups) {
                Map<String, Long> stored = probe.state.countries.get(group.asn);
                if (stored == null) continue;
                for (NodeEntry entry : group.entries) {
                    Long ping = stored.get(entry.id);
                    if (ping == null || ping < -1) continue;
                    restoredPings.put(group.asn + ":" + entry.id, ping);
                }
            }
        }

        // putIfAbsent lets pings already measured in this process win over stored ones.
        for (AsnGroup group : manager.catalog.groups) {
            for (NodeEntry server : group.entries) {
                Long restored = (Long) restoredPings.get(group.asn + ":" + server.id);
                if (restored == null) continue;
                manager.pingByNode.putIfAbsent("residential:" + manager.accountHash + ":" + server.id, restored);
            }
        }

        ResidentialSubscription currentCatalog2 = manager.catalog;

        // Rewrites the stored probe state: one row per catalog group, and ping maps only for ASNs
        // that still have at least one valid stored ping. ASNs and nodes that left the catalog are
        // dropped before saving.
        HashMap updatedPingsMap = new HashMap();
        ArrayList<AsnRow> rows = new ArrayList<>();
        for (AsnGroup group : currentCatalog2.groups) {
            AsnRow row = new AsnRow(group);
            String asn = group.asn;
            rows.add(row);
            Map<String, Long> stored = probe.state.countries.get(asn);
            if (stored == null) continue;
            HashMap restored = new HashMap();
            for (NodeEntry server : group.entries) {
                Long ping = stored.get(server.id);
                if (ping == null || ping < -1) continue;
                restored.put(server.id, ping);
            }
            if (restored.isEmpty()) continue;
            updatedPingsMap.put(asn, restored);
        }
        ProbeState state = probe.state;
        state.countries = updatedPingsMap;
        state.rows = rows;
        probe.save();

        manager.rebuildSummary();

        // Persists traffic counts only when both are known, and skips the write when the
        // serialized value is unchanged. For example, used 1024 and total 4096 store
        // "1|<digest>|1024|4096".
        TrafficCacheEntry cacheEntry = manager.trafficCache;
        TrafficQuota summaryTemp = manager.catalogSummary;
        if (cacheEntry.storageKey != null && cacheEntry.accountDigest != null) {
            long used = summaryTemp.used;
            if (used >= 0) {
                long total = summaryTemp.total;
                if (total >= 0) {
                    cacheEntry.usedBytes = used;
                    cacheEntry.totalBytes = total;
                    String serialized = "1|" + cacheEntry.accountDigest + "|" + cacheEntry.usedBytes + "|" + cacheEntry.totalBytes;
                    if (!serialized.equals(cacheEntry.savedValue)) {
                        try {
                            AppUtils.putString(cacheEntry.storageKey, serialized);
                            cacheEntry.savedValue = serialized;
                        } catch (RuntimeException unused) {
                        }
                    }
                }
            }
        }
        App.logVpnService("Residential catalog validated: asns=" + manager.catalog.groups.size() + ", nodes=" + validNodeKeys.size() + ", restoredPings=" + restoredPings.size() + ", usedBytes=" + manager.catalogSummary.used + ", totalBytes=" + manager.catalogSummary.total);

        // Observers see the new catalog before a scan starts, and the periodic timer is re-armed
        // last because pendingJob is now null.
        manager.notifyObservers();
        manager.startScan();
        manager.scheduleNextRefresh();
    }

    /**
     * "asn:id" pairs for every node, or an empty set for a null catalog. Two null catalogs
     * therefore compare equal.
     */
    public static HashSet nodeKeys(ResidentialSubscription catalog) {
        HashSet<String> keys = new HashSet<>();
        if (catalog != null) {
            for (AsnGroup group : catalog.groups) {
                for (NodeEntry entry : group.entries) {
                    keys.add(group.asn + ":" + entry.id);
                }
            }
        }
        return keys;
    }

    /**
     * Uses the same preconditions as startScan, but also requires a non-empty group list and
     * reports false while an unsuccessful-only rescan is running.
     */
    public final boolean canScan() {
        checkMainThread();
        if (active && scanAllowed && appContext != null) {
            ResidentialSubscription current = catalog;
            if (current != null && !current.groups.isEmpty() && catalogSummary.isKnown() && enabled && isNetworkCurrent()) {
                // In unsuccessful-only mode a running scan blocks another one.
                if (unsuccessfulOnly) {
                    ProbeSession scanner = activeScan;
                    if (scanner != null && scanner.running) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a latency scan over groups that still need one. It does nothing while a scan runs or
     * within 120 s of the last round.
     */
    public final void startScan() {
        if (!active || !scanAllowed || appContext == null || catalog == null || !catalogSummary.isKnown() || !enabled || !isNetworkCurrent()) {
            return;
        }
        updateTestUrl();

        // updateTestUrl runs first, so a changed URL clears the old pings before the groups are
        // chosen.
        if (activeScan != null) return;

        // At most one scan round per 120 s, measured from lastScanTime.
        if (lastScanTime > 0 && SystemClock.elapsedRealtime() - lastScanTime < 120000) return;
        // Groups are scanned whole. For example, a group with pings [-1, 42] is preserved normally
        // but rescanned entirely in unsuccessful-only mode.
        ArrayList rows = new ArrayList();
        HashSet groups = new HashSet();
        for (AsnGroup entry : catalog.groups) {
            ArrayList serverList = buildNodes(entry);
            // A group with an answering node is kept as is unless every node is rescanned
            boolean preserved = false;
            for (Object item : serverList) {
                ProxyConfig server = (ProxyConfig) item;
                Long ping = (Long) pingByNode.get(server.id);
                if (ping == null || ping < 0) {
                    continue;
                }
                if (!unsuccessfulOnly) {
                    groups.add(entry.asn);
                    preserved = true;
                }
                break;
            }
            if (!preserved) {
                rows.addAll(serverList);
            }
        }
        // With nothing to scan, the round is still stamped so the 120 s wait applies. Only newly
        // preserved ASNs trigger a summary rebuild.
        if (rows.isEmpty()) {
            lastScanTime = SystemClock.elapsedRealtime();
            if (scannedAsns.addAll(groups)) {
                rebuildSummary();
                notifyObservers();
            }
            return;
        }
        // A new round begins, and scannedAsns restarts from the preserved groups only.
        revision++;
        scannedAsns.clear();
        scannedAsns.addAll(groups);
        App.logVpnService("Residential scan: nodes=" +
                rows.size() + ", preservedSuccess=" + groups.size() + ", unsuccessfulOnly=" + !unsuccessfulOnly);

        long scanSessionId = sessionId;
        // The session id is captured so callbacks from this scanner can be ignored after a newer
        // state or forced refresh.
        ProbeSession scanner = new ProbeSession(appContext, scanTestUrl, rows, -1L, true, false);
        activeScan = scanner;
        // addIfAbsent avoids registering the same callback twice on this scanner.
        scanner.listeners.addIfAbsent(new RecheckCallback(this, scanner, scanSessionId));
        DispatchTask task = new DispatchTask(this, scanner, scanSessionId, 0);
        scanner.onComplete = task;
        // A scanner that is already finished would never call onComplete, so the completion is
        // posted explicitly.
        if (scanner.finished) {
            scanner.mainHandler.post(new GuardedRunnable(scanner, task, 1));
        }
        rebuildSummary();
        notifyObservers();
    }

    /**
     * Arms a timeout for the pending fetch, 10 s after lastRequestTime and at least 1 ms away. For
     * example, a request made 4 s ago gives a 6000 ms delay.
     */
    public final void scheduleRefresh() {
        if (pendingJob == null) {
            return;
        }
        cancelPendingRefresh();
        ConfigHolder job = pendingJob;
        app.tasks.TargetTask taskRunnable = new app.tasks.TargetTask(4, this, job);
        pendingRunnable = taskRunnable;
        // The delay is clamped to 1 ms once the deadline has already passed.
        mainHandler.postDelayed(taskRunnable, Math.max(1L, 10_000L - (SystemClock.elapsedRealtime() - lastRequestTime)));
    }

    /**
     * Replaces the periodic refresh timer. The old one is always removed, and a new one is posted
     * only when some activity needs it and no fetch is pending.
     */
    public final void scheduleNextRefresh() {
        Handler handler = mainHandler;
        Runnable task = refreshRunnable;
        handler.removeCallbacks(task);
        // Without active, foreground or refreshing, the timer stays removed.
        if (!active && !foreground && !refreshing) {
            return;
        }
        if (appContext == null || !enabled || !isNetworkCurrent() || pendingJob != null) {
            return;
        }
        // The next tick fires at the later of the two deadlines. For example, with a 60000
        // interval, last request 100000, sync 130000 and now 150000, the delay is 190000 - 150000
        // = 40000 ms.
        long time = lastRequestTime + getRefreshInterval();
        if (catalog != null) {
            time = Math.max(time, catalogSyncTime + getRefreshInterval());
        }
        handler.postDelayed(task, Math.max(1L, time - SystemClock.elapsedRealtime()));
    }

    /**
     * Safe to call when nothing is pending, because the field is cleared either way.
     */
    public final void cancelPendingRefresh() {
        app.tasks.TargetTask pending = pendingRunnable;
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
        }
        pendingRunnable = null;
    }

    /**
     * True only if the account still matches and the login data equals the snapshot taken in
     * onVpnStateChanged.
     */
    public final boolean isNetworkCurrent() {
        return isStateMatching() && Objects.equals(networkKey, AppHelpers.getLoginData());
    }

    /**
     * False before the first state change, because accountHash is null then. It also detects a new
     * session generation or username.
     */
    public final boolean isStateMatching() {
        return accountHash != null &&
                stateKey.startsWith(AppHelpers.sessionGeneration + ":") &&
                accountHash.equals(ResidentialSubscription.sha256Hex(AppHelpers.getUsername()));
    }

    /**
     * The combined gate that most public entry points also check internally.
     */
    public final boolean isAvailable() {
        return enabled && isNetworkCurrent();
    }

    /**
     * Refreshes happen twice as often while the screen is shown or a refresh is in progress.
     */
    public final long getRefreshInterval() {
        if (foreground || refreshing) return 30_000L;
        return 60_000L;
    }

    /**
     * Rebuilds catalogSummary with one VpnLocation per group, each carrying its best non-negative
     * ping or -1. The quota counts are parsed from catalogSource.
     */
    public final void rebuildSummary() {
        if (catalog == null) {
            catalogSummary = TrafficQuota.unknownQuota();
            return;
        }
        ArrayList<VpnLocation> arrayList = new ArrayList<>();
        for (AsnGroup group : catalog.groups) {
            ArrayList nodes = buildNodes(group);
            long bestPing = Long.MAX_VALUE;

            Iterator it = nodes.iterator();

            while (it.hasNext()) {
                Long ping = (Long) pingByNode.get(((ProxyConfig) it.next()).id);
                if (ping != null && ping >= 0) {
                    bestPing = Math.min(bestPing, ping);
                }
            }
            // Reads the first entry, so every group must have at least one node or this throws.
            NodeEntry entryLocation = group.entries.get(0);
            arrayList.add(new VpnLocation(
                    group.asn,
                    group.countryName,
                    entryLocation.geography,
                    entryLocation.network,
                    group.countryCode,
                    bestPing == Long.MAX_VALUE ? -1L : bestPing
            ));
        }
        // The parsed summary is rewrapped so it carries the current revision and scanned ASNs.
        TrafficQuota summary = TrafficQuota.parseUserInfo(catalogSource, arrayList);
        catalogSummary = new TrafficQuota(summary.status, summary.used, summary.total, summary.locations, revision, scannedAsns);
    }

    /**
     * Linear search by ASN string. It returns null with no catalog or no match, including for an
     * empty string.
     */
    public final AsnGroup findAsn(String asn) {
        if (catalog != null) {
            for (AsnGroup group : catalog.groups) {
                if (group.asn.equals(asn)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Runs observers in order on the calling thread.
     */
    public final void notifyObservers() {
        Iterator it = observers.iterator();
        while (it.hasNext()) {
            Runnable runnable = (Runnable) it.next();
            // A RuntimeException from one observer is logged and does not stop the rest.
            try {
                runnable.run();
            } catch (RuntimeException error) {
                App.logKillSwitch("Residential observer failed: ".concat(error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Returns the quota for the UI, or unknown when disabled or after an account switch. Before
     * any catalog it falls back to the summary restored from stored probe data.
     */
    public final TrafficQuota getSummary() {
        if (!enabled || !isStateMatching()) return TrafficQuota.unknownQuota();
        TrafficQuota summary = catalog == null ? cachedSummary : catalogSummary;
        TrafficCacheEntry ping = trafficCache;
        long used = ping.usedBytes;
        long total = ping.totalBytes;
        // Stored counts are used only when the summary lacks a count and both stored counts are
        // known. For example, summary used -1 with stored 1024/4096 returns a copy with those
        // counts.
        if (summary.used >= 0 && summary.total >= 0 || used < 0 || total < 0) {
            return summary;
        }
        return new TrafficQuota(summary.status, used, total, summary.locations, summary.expiresAt, summary.flags);
    }

    /**
     * Returns true only when the trimmed test URL differs from the one in use. A null URL is
     * treated as "".
     */
    public final boolean updateTestUrl() {
        String testurl = AppHelpers.getTestUrl();
        if (testurl == null) {
            testurl = "";
        } else {
            testurl = testurl.trim();
        }
        // A new test URL discards every ping and all scan progress, and reloads the stored probe
        // state for that URL.
        if (Objects.equals(scanTestUrl, testurl)) {
            return false;
        }
        stopScan();
        scanTestUrl = testurl;
        pingByNode.clear();
        lastScanByAsn.clear();
        scannedAsns.clear();
        lastScanTime = 0L;
        revision++;
        store.init(accountHash, subscriptionUrl, scanTestUrl);
        rebuildDisplayCache();
        return true;
    }

    /**
     * Builds a fresh ProxyConfig per node on each call, all sharing one ServerEntry for the group.
     * The full node key is stored in ProxyConfig.id.
     */
    public final ArrayList buildNodes(AsnGroup group) {
        ArrayList arrayList = new ArrayList();
        ServerEntry serverEntry = new ServerEntry();
        // The group's numeric ASN becomes the server id, which measureAsns later reads back
        // through countryId when building result keys.
        serverEntry.id = group.asnNumber;
        serverEntry.name = group.countryName;
        Integer kind = 1;
        serverEntry.kind = kind;
        for (NodeEntry nodeEntry : group.entries) {
            ServerEndpoint nodeServer = new ServerEndpoint();
            String link = nodeEntry.link;
            // Parses the first 15 hex digits (60 bits, so it fits in a long) and adds 1. Node ids
            // must be at least 15 hex characters or this throws.
            nodeServer.id = Long.parseLong(nodeEntry.id.substring(0, 15), 16) + 1;
            nodeServer.size = nodeServer.id;
            nodeServer.link = link;
            nodeServer.kind = kind;
            // The scheme is the text before the first ':' (char 58), lowercased. A link without
            // ':' makes indexOf return -1 and substring throw.
            String scheme = link.substring(0, link.indexOf(58)).toLowerCase(Locale.US);
            nodeServer.core = Arrays.asList("vless", "trojan", "vmess", "ss", "shadowsocks").contains(scheme) ? "xray" : "singbox";
            ProxyConfig proxyConfig = new ProxyConfig(serverEntry, nodeServer);
            proxyConfig.id = "residential:" + accountHash + ":" + nodeEntry.id;
            arrayList.add(proxyConfig);
        }
        return arrayList;
    }

    /**
     * Cancels the running scan but first keeps whatever ASNs it had already finished.
     */
    public final void stopScan() {
        checkMainThread();
        mainHandler.removeCallbacks(scanRunnable);
        ProbeSession scanner = activeScan;
        if (scanner != null) {
            scanner.cancel();
            // Must run before activeScan is cleared, because measureAsns returns at once when
            // activeScan is null.
            measureAsns();
        }
        activeScan = null;
        // Unsuccessful-only mode lasts for a single scan.
        unsuccessfulOnly = false;
    }

    /**
     * Folds results of ASNs the scanner reports finished into pingByNode, records their time and
     * saves complete groups to the probe store.
     */
    public final void measureAsns() {
        if (activeScan == null || catalog == null || !isNetworkCurrent()) return;

        for (AsnGroup group : catalog.groups) {
            ProbeSession scanner = activeScan;
            long asnNumber = group.asnNumber;
            // scannedAsns.add returns false for an ASN already folded, so each ASN is processed
            // once per round.
            if (!scanner.finishedCountries.contains(asnNumber) || !scannedAsns.add(group.asn)) {
                continue;
            }
            HashMap<String, Long> pings = new HashMap<>();
            ArrayList nodes = buildNodes(group);
            Iterator it = nodes.iterator();

            while (it.hasNext()) {
                long ping = -1L;
                ProxyConfig node = (ProxyConfig) it.next();
                // serverResults is checked before results, both keyed "countryId:id". Any status
                // other than 1, or no result, records -1.
                ProbeResult result = activeScan.serverResults.get(node.countryId + ":" + node.id);
                if (result == null) {
                    result = activeScan.results.get(node.countryId + ":" + node.id);
                }
                if (result != null && result.status == 1) {
                    ping = result.latencyMs;
                }
                pingByNode.put(node.id, ping);
                String nodeKey = node.id;
                // The stored key is the node id after the last ':'. For example,
                // "residential:abc:n1" becomes "n1", which matches NodeEntry.id.
                pings.put(nodeKey.substring(nodeKey.lastIndexOf(58) + 1), ping);
            }
            ResidentialProbe probe = store;
            // Pings are only persisted once every node of the group has a result
            saved:
            {
                // Nothing is stored unless the probe store was initialised with a cache key and
                // digest.
                if (probe.cacheKey != null && probe.digest != null) {
                    List entries = group.entries;
                    String asn = group.asn;
                    // A group whose pings do not cover every entry is not saved, so the store
                    // never holds a partial group.
                    if (pings.size() == entries.size()) {
                        HashMap<String, Long> complete = new HashMap<>();
                        for (NodeEntry entry : group.entries) {
                            Long ping = pings.get(entry.id);
                            if (ping == null || ping < -1L) {
                                break saved;
                            }
                            complete.put(entry.id, ping);
                        }
                        probe.state.countries.put(asn, complete);
                        ProbeState state = probe.state;
                        if (state.rows == null) {
                            state.rows = new ArrayList<>();
                        }
                        AsnRow row = new AsnRow(group);
                        // Finds an existing row for this ASN to replace in place. Otherwise the
                        // row is appended, keeping one row per ASN.
                        int index = 0;
                        while (true) {
                            if (index >= probe.state.rows.size()) {
                                index = -1;
                                break;
                            }
                            if (probe.state.rows.get(index) != null && asn.equals(probe.state.rows.get(index).asn)) {
                                break;
                            }
                            index++;
                        }
                        if (index < 0) {
                            probe.state.rows.add(row);
                        } else {
                            probe.state.rows.set(index, row);
                        }
                        probe.save();
                    }
                }
            }
            // Stamped even when the group was not saved, so getNodesFor treats the ASN as freshly
            // measured.
            lastScanByAsn.put(group.asn, SystemClock.elapsedRealtime());
            // Best non-negative ping for the log only, or -1 when every node failed.
            long bestPing = -1;
            for (Long value : pings.values()) {
                long ping = value;
                if (ping >= 0 && (bestPing < 0 || ping < bestPing)) {
                    bestPing = ping;
                }
            }
            App.logVpnService("Residential ASN complete: round=" + revision + ", asn=" + group.asn + ", nodes=" + pings.size() + ", pingMs=" + bestPing);
        }
    }

    /**
     * Turns stored rows into cachedSummary, the display used before a catalog loads. Invalid,
     * empty, unnamed or duplicate rows are skipped.
     */
    public final void rebuildDisplayCache() {
        ResidentialProbe probe = store;
        ArrayList preserveRows = new ArrayList();
        HashSet validAsns = new HashSet();
        List<AsnRow> savedRows = probe.state.rows;
        if (savedRows != null) {
            for (AsnRow row : savedRows) {
                if (row == null) {
                    continue;
                }
                String asn = row.asn;
                // Accepts "AS" followed by 1 to 10 digits with no leading zero, up to 4294967295,
                // the 32-bit unsigned maximum. "AS0" and "AS4294967296" are both rejected.
                if (asn == null || !asn.matches("AS[1-9][0-9]{0,9}")
                        || Long.parseLong(row.asn.substring(2)) > 4294967295L) {
                    continue;
                }
                List<String> nodes = row.nodes;
                if (nodes == null || nodes.isEmpty()) {
                    continue;
                }
                String countryName = ResidentialSubscription.countryName(row.code);
                // The first row for an ASN wins, and later duplicates are skipped.
                if (countryName.isEmpty() || !validAsns.add(row.asn)) {
                    continue;
                }
                // Best ping counts only non-negative stored values for the row's listed nodes, and
                // is -1 otherwise.
                Map<String, Long> stored = probe.state.countries.get(row.asn);
                long bestPing = Long.MAX_VALUE;
                if (stored != null) {
                    for (String nodeId : row.nodes) {
                        Long ping = stored.get(nodeId);
                        if (ping != null && ping >= 0) {
                            bestPing = Math.min(bestPing, ping);
                        }
                    }
                }
                preserveRows.add(new VpnLocation(
                        row.asn,
                        countryName,
                        row.geography,
                        row.network,
                        row.code,
                        bestPing == Long.MAX_VALUE ? -1L : bestPing
                ));
            }
        }

        // No valid rows means an unknown summary, so getSummary shows nothing instead of an empty
        // list.
        cachedSummary = preserveRows.isEmpty() ? TrafficQuota.unknownQuota() : TrafficQuota.parseUserInfo(null, preserveRows);

        long measured = preserveRows.stream().filter(new SwitchPredicate(0)).count();
        App.logVpnService("Residential display cache restored: rows=" + preserveRows.size() + ", measured=" + measured);
    }
}
