/*
 * Holds one process-wide refresh state and drives probe sessions from it. buildSelection turns
 * server entries into a ProbeSelection whose key covers user, group, test URL and every
 * country:server pair. applySelection accepts it only while it still matches the current app
 * inputs, copies its servers and countries, and calls scheduleNext. scheduleNext allows one held
 * ProbeSession at a time: while cycling, advanceCycle probes the countries in refreshOrder one by
 * one; otherwise a probe with country -1 runs. onStatusChanged turns refreshing on or off by VPN
 * status, and every started probe is handed to the country adapter.
 */
package app.probe;

import android.content.Context;

import app.adapters.CountryAdapter;
import app.config.ProxyConfig;
import app.core.AppHelpers;
import app.garderio.ErrorFormatter;
import app.events.ServiceHolder;
import app.messaging.CacheEntry;
import app.model.ServerEntry;
import app.model.ServerEndpoint;
import app.sheets.CountrySelectSheet;

import com.lanvonia.vpn.client.Api.MeasuredValue;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.Residential.DispatchTask;
import com.lanvonia.vpn.client.Residential.FunctionSwitch;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import probe.ProbeSession;

/**
 * Coordinates background probe refreshes of the selected countries.
 */
public final class CountryRefresher {
    public static final CountryRefresher INSTANCE = new CountryRefresher();

    /**
     * Servers of the accepted selection, refilled on each key change and handed to every
     * ProbeSession.
     */
    public final ArrayList<ProxyConfig> servers = new ArrayList<>();

    public final ArrayList<Long> countries = new ArrayList<>();

    /**
     * Countries left for the current cycle, rebuilt by advanceCycle when empty and read at
     * countryIndex.
     */
    public final ArrayList<Long> refreshOrder = new ArrayList<>();

    /**
     * Application context; null before the first selection and after reset, which blocks every
     * probe start.
     */
    public Context context;

    /**
     * May be null or blank; buildRefreshOrder then uses the default URL for cache keys, while
     * probes get this value unchanged.
     */
    public String testUrl;

    public String currentKey;

    public ProbeSession runningProbe;

    public boolean enabled = true;

    public boolean paused;

    /**
     * Cleared by cancelProbe; canRefresh consults runningProbe only while this is true.
     */
    public boolean probing;

    public boolean cycling;

    /**
     * When set outside a cycle, scheduleNext starts no probe; set for an empty server list and
     * when a cycle completes.
     */
    public boolean hasNoServers;

    public int countryIndex;

    public long generation;

    public ServiceHolder mainHost;

    public boolean pendingRetry;

    public ProbeSelection selection;

    /**
     * Countries whose cached best server is still listed; they are kept out of refreshOrder, and
     * bumpGeneration empties the set.
     */
    public final HashSet<Long> refreshedCountries = new HashSet<>();

    /**
     * Builds an immutable selection snapshot from the given server entries.
     */
    public static ProbeSelection buildSelection(ArrayList<ServerEntry> entries, long groupId) {
        // One pass over the entries: the first entry per country id wins, each server becomes a
        // ProxyConfig kept once per country:server id, and user, login data, test URL and
        // generation are read up front.
        ArrayList<ProxyConfig> proxies = new ArrayList<>();
        ArrayList<Long> countries = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        String testUrl = AppHelpers.getTestUrl();
        String username = AppHelpers.getUsername();
        String loginData = AppHelpers.getLoginData();
        // The generation is captured now so ProbeSelection.matchesCurrent can refuse this
        // selection if the session changes before it is applied.
        long generation = AppHelpers.sessionGeneration;
        HashSet<Long> countrySet = new HashSet<>();
        HashSet<String> addedProxyKeys = new HashSet<>();
        int entriesSize = entries.size();
        for (int i = 0; i < entriesSize; i++) {
            ServerEntry item = (ServerEntry) entries.get(i);
            if (item != null) {
                // A later entry with an already seen id is skipped whole, even if it lists other
                // servers.
                if (countrySet.add(Long.valueOf(item.id))) {
                    if (item.servers != null) {
                        if (!item.servers.isEmpty()) {
                            int size = proxies.size();
                            int j = 0;
                            for (int itemListSize = item.servers.size(); j < itemListSize; ++j) {
                                ServerEndpoint item2 = item.servers.get(j);
                                if (item2 != null) {
                                    ProxyConfig item3 = new ProxyConfig(item, item2);
                                    String item4 = item.id + ":" + item3.id;
                                    // For example, country 7 listing server a twice yields one
                                    // ProxyConfig and the single key 7:a.
                                    if (addedProxyKeys.add(item4)) {
                                        proxies.add(item3);
                                        keys.add(item.id + ":" + item3.id);
                                    }
                                }
                            }
                            // A country is listed only if it added at least one new proxy, so
                            // entries with null, empty or duplicate-only server lists add no
                            // country.
                            if (proxies.size() > size) {
                                countries.add(Long.valueOf(item.id));
                            }
                        }
                    }
                }
            }
        }
        // Sorting makes the key independent of entry and server order, so the same set of servers
        // always gives the same key.
        Collections.sort(keys);
        // For example, keys 7:a and 3:b give "u|5|n|[3:b, 7:a]" for user u, group 5 and test URL n.
        String selectionKey = username + "|" + groupId + "|" + testUrl + "|" + keys;
        return new ProbeSelection(proxies, countries, selectionKey, testUrl, username, loginData, generation, groupId);
    }

    /**
     * Applies a new selection and schedules refresh work if the selection key changed.
     */
    public final boolean applySelection(Context appContext, ProbeSelection next) {
        // A null selection, or one built under a different generation, group, user, login data or
        // test URL than the current ones, is refused and nothing changes.
        if (next == null) {
            return false;
        }
        String testUrl = next.testUrl;
        String requestId = next.cacheKey;
        if (!next.matchesCurrent()) {
            return false;
        }
        ProbeSelection mSelection = selection;
        selection = next;
        // Same key: servers, the cycle and the skip set are kept and only scheduling runs again. A
        // changed login data also drops a pending retry.
        if (requestId.equals(currentKey)) {
            if (mSelection != null && !Objects.equals(mSelection.loginData, next.loginData)) {
                pendingRetry = false;
            }
            scheduleNext();
            return true;
        }
        boolean wasCycling = cycling;
        boolean wasProbing = probing;
        // A cycle resumes only if one was running or a retry was pending, the generation, group
        // id and username match, and the test URL is unchanged.
        boolean resumableCycle =
                (wasCycling || pendingRetry) && mSelection != null && mSelection.sameKeyAs(next);
        boolean testUrlChanged = mSelection == null || !Objects.equals(mSelection.testUrl, testUrl);
        boolean shouldResume = resumableCycle && !testUrlChanged;
        // Any running probe is cancelled before the server list it was given is cleared and
        // refilled.
        pendingRetry = false;
        cancelProbe();
        context = appContext.getApplicationContext();
        this.testUrl = testUrl;
        currentKey = requestId;
        servers.clear();
        servers.addAll(next.servers);
        countries.clear();
        countries.addAll(next.countries);
        refreshOrder.clear();
        countryIndex = 0;
        hasNoServers = servers.isEmpty();
        // A cycle runs only if there are servers and either a cycle was running or no probe was.
        // For example, wasCycling false and wasProbing true give cycling false, so scheduleNext
        // starts a country -1 probe.
        cycling = !hasNoServers && (wasCycling || !wasProbing);
        // cancelProbe above cleared probing; the earlier value is put back so canRefresh still
        // sees it.
        probing = wasProbing;
        // Resuming keeps the generation and only empties the skip set; otherwise a new generation
        // starts, which empties it too.
        if (shouldResume) {
            refreshedCountries.clear();
        } else {
            bumpGeneration();
        }
        scheduleNext();
        return true;
    }

    /** Advances the refresh generation and clears the preserved countries. */
    public final void bumpGeneration() {
        // Each call starts a new generation and also empties refreshedCountries.
        generation++;
        refreshedCountries.clear();
    }

    /**
     * Orders the countries for the refresh cycle, skipping those whose cached best server is still selected.
     */
    public final void buildRefreshOrder() {
        refreshOrder.clear();

        ArrayList<Long> noCacheCountries = new ArrayList<>();
        // Servers are grouped by their country id, and the groups are looked up by country id
        // below.
        HashMap<Long, List<ProxyConfig>> grouped = new HashMap<>();
        int servers = this.servers.size();
        for (int i = 0; i < servers; ++i) {
            ProxyConfig item = this.servers.get(i);
            Long key = item.countryId;
            ((List) grouped.computeIfAbsent(key, new FunctionSwitch(1))).add(item);
        }
        int countries = this.countries.size();
        int preservedCount = 0;
        int noCacheIndex = 0;
        outer:
        while (noCacheIndex < countries) {
            Long item = this.countries.get(noCacheIndex++);
            // A country with no servers gets an empty group, so its cache match below cannot
            // succeed.
            List<ProxyConfig> group = (List<ProxyConfig>) grouped.getOrDefault(item, Collections.EMPTY_LIST);
            long country = item;
            String url = testUrl;
            // A null or blank test URL falls back to the default connectivity-check URL, so cache keys
            // always include a URL.
            if (url != null) {
                url = url.trim();
            } else {
                url = "";
            }
            if (url.isEmpty()) {
                url = "http://connectivitycheck.gstatic.com/generate_204";
            }

            String key = ProbeSession.cacheKey(country, group, url);
            String prefix = ProbeSession.cachePrefix(url, country);
            CacheEntry result = ErrorFormatter.lookup(country, key, prefix);
            // A cached success preserves the country only if its stored server id still names a
            // server in the group, compared ignoring case; a cached "A1" matches server id "a1".
            if (result.error == null) {
                MeasuredValue success = (MeasuredValue) result.value;
                if (success != null) {
                    String successKey = (String) success.value;
                    ProxyConfig matched = null;
                    Iterator<ProxyConfig> store = group.iterator();
                    while (store.hasNext()) {
                        ProxyConfig server = (ProxyConfig) store.next();
                        if (server != null && successKey.equalsIgnoreCase(server.id)) {
                            matched = server;
                            break;
                        }
                    }
                    if (matched != null) {
                        refreshedCountries.add(item);
                        ++preservedCount;
                        continue outer;
                    }
                }
            }
            // This lookup uses only the country id; a result with no error and no value puts the
            // country straight into refreshOrder, anything else into the second group.
            CacheEntry latencyResult = ErrorFormatter.lookup(item, null, null);
            if (latencyResult.error == null && (MeasuredValue) latencyResult.value == null) {
                refreshOrder.add(item);
            } else {
                noCacheCountries.add(item);
            }
        }
        // The second group follows the first, so a first group [3] and a second group [5, 9] make
        // the cycle probe 3, 5, 9.
        int prioritized = refreshOrder.size();
        refreshOrder.addAll(noCacheCountries);

        App.logVpnService(
                "UI country refresh order: failed="
                        + prioritized
                        + ", withoutResult="
                        + noCacheCountries.size()
                        + ", preservedSuccess="
                        + preservedCount
        );
    }

    /**
     * Checks whether another background refresh may start.
     */
    public final boolean canRefresh() {
        if (!enabled || paused || context == null || servers.isEmpty()) {
            return false;
        }
        // A probe flagged as running blocks a new refresh only while probing is true.
        return !probing || runningProbe == null || !runningProbe.running;
    }

    /**
     * Stops the active probe and clears request-scoped state.
     */
    public final void reset() {
        cancelProbe();
        currentKey = null;
        selection = null;
        pendingRetry = false;
        context = null;
        runningProbe = null;
        mainHost = null;
        servers.clear();
        countries.clear();
        refreshOrder.clear();
        hasNoServers = false;
        countryIndex = 0;
        enabled = true;
        paused = false;
        cycling = false;
        // Called last; this also empties refreshedCountries.
        bumpGeneration();
    }

    /**
     * Applies VPN status changes to the background refresh scheduler.
     */
    public final void onStatusChanged(int status) {
        boolean wasEnabled = enabled;
        boolean shouldStartBackgroundCycle =
                status == 4081 || status == 4084;
        // Any other status stops refreshing at once: the cycle ends, its order is dropped and the
        // running probe is cancelled.
        if (!shouldStartBackgroundCycle) {
            enabled = false;
            cycling = false;
            refreshOrder.clear();
            cancelProbe();
            return;
        }

        enabled = true;
        paused = false;
        // Only a switch from disabled starts a new cycle with a new generation, index 0 and a
        // freshly built order; repeated accepted statuses just reschedule.
        if (!wasEnabled) {
            cancelProbe();
            bumpGeneration();
            countryIndex = 0;
            cycling = true;
            buildRefreshOrder();
            App.logVpnService("UI country refresh cycle started after disconnect");
        }
        scheduleNext();
    }

    /**
     * Starts the next cycle or selected-country refresh when appropriate.
     */
    public final void scheduleNext() {
        if (!enabled || paused || runningProbe != null) {
            return;
        }
        // Cycling takes priority; outside a cycle a probe with country -1 runs unless hasNoServers
        // is set.
        if (cycling) {
            advanceCycle();
        } else if (!hasNoServers) {
            startProbe(-1L);
        }
    }

    /**
     * Advances the country cycle by one step.
     */
    public final void advanceCycle() {
        if (!cycling || !enabled || paused || context == null || countries.isEmpty()) {
            return;
        }
        if (refreshOrder.isEmpty()) {
            buildRefreshOrder();
        }
        // With every country passed the cycle ends; setting hasNoServers keeps scheduleNext from
        // starting a country -1 probe afterwards.
        if (countryIndex >= refreshOrder.size()) {
            cycling = false;
            hasNoServers = true;
            refreshOrder.clear();
            App.logVpnService("UI country refresh cycle completed");
            // One more session over all servers with country -1 is started if none is held,
            // created with false where startProbe passes true, and handed to the adapter the same
            // way.
            if (runningProbe == null && context != null && !servers.isEmpty()) {
                ProbeSession probe = runningProbe =
                        new ProbeSession(
                                context,
                                testUrl,
                                servers,
                                -1L,
                                false,
                                true
                        );
                ServiceHolder holder = mainHost;
                if (holder != null) {
                    CountrySelectSheet sheet = (CountrySelectSheet) holder.target;
                    CountryAdapter adapterRef = sheet.countryAdapter;
                    if (adapterRef != null) {
                        adapterRef.runOnMain(
                                new app.tasks.TargetTask(22, adapterRef, probe));
                    }
                }
            }
            return;
        }
        startProbe(refreshOrder.get(countryIndex));
    }

    /**
     * Starts a full-country or selected-country probe session.
     */
    public final void startProbe(long country) {
        // Same preconditions as canRefresh except that a running probe is not checked here;
        // scheduleNext checks that before calling.
        if (context == null || servers.isEmpty() || !enabled || paused) {
            return;
        }
        // Only real country ids are logged; -1 marks the probe not tied to one country.
        if (country >= 0L) {
            App.logVpnService("UI country refresh started: country=" + country);
        }
        ProbeSession probe =
                new ProbeSession(
                        context,
                        testUrl,
                        servers,
                        country,
                        true,
                        true
                );
        runningProbe = probe;
        DispatchTask onComplete =
                (DispatchTask) (probe.onComplete = new DispatchTask(
                        this,
                        probe,
                        country,
                        1
                ));
        // The session may already be finished when onComplete is assigned; then the handler is
        // posted to its main handler wrapped in a GuardedRunnable.
        if (probe.finished) {
            probe.mainHandler.post(
                    new GuardedRunnable(probe, onComplete, 1));
        }
        ServiceHolder holder = mainHost;
        if (holder != null) {
            CountrySelectSheet sheet = (CountrySelectSheet) holder.target;
            CountryAdapter adapterRef = sheet.countryAdapter;
            if (adapterRef != null) {
                adapterRef.runOnMain(
                        new app.tasks.TargetTask(22, adapterRef, probe));
            }
        }
    }

    /** Cancels the running probe without changing the selected request key. */
    public final void cancelProbe() {
        probing = false;
        ProbeSession probe = runningProbe;
        if (probe != null) {
            probe.cancel();
            runningProbe = null;
        }
    }
}
