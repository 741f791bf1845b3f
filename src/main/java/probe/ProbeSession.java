/*
 * Runs one latency scan over proxy servers grouped by country and publishes the best working
 * server per country and overall. The constructor groups and de-duplicates the servers. In VPN
 * mode it restores cached per-country answers and decides which countries are re-probed, then
 * shuffles and prioritises the pending servers into a queue. Fixed worker threads take servers
 * from the queue, probe them and record each result. When a country's last probe lands,
 * onCountryNodeDone swaps that country's entries in the immutable results snapshot, persists the
 * winners and failed ids, and posts refreshes to the main thread. After the last pending probe,
 * finish stops the pool and runs the completion callback, unless cancel ran first.
 */
package probe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.config.ProxyConfig;
import app.garderio.CoreController;
import app.garderio.ErrorFormatter;
import app.storage.AppUtils;
import app.messaging.CacheEntry;
import app.probe.PrioritizedConfig;
import app.probe.ProbeCapacityException;
import app.probe.ProbeContext;
import app.probe.ProbeResult;
import app.probe.ProbeRunner;
import app.probe.UrlProbe;
import app.probe.RefreshCallback;

import com.lanvonia.vpn.client.Api.MeasuredValue;
import com.lanvonia.vpn.client.App;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ProbeSession {
    private static final int PING_SAMPLES = 1;
    private static final int PING_CONCURRENCY = 8;
    /**
     * In seconds; probeServer turns it into a budget of min(8000, 8 * 1000) = 8000 ms per probe.
     */
    private static final int PING_TIMEOUT = 8;
    private static final long PRIMARY_SCAN_BUDGET_MS = 4000L;
    /**
     * Shared by every session; each instance takes the next value as its scanId, so the first
     * session gets 1, and log lines of overlapping scans carry different ids.
     */
    public static final AtomicLong scanIds = new AtomicLong();

    public final long scanId = scanIds.incrementAndGet();
    public final ConcurrentHashMap<String, ProbeResult> cache = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<RefreshCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Entries carry priority 0 or 10, set in the constructor; the order in which workers take them
     * comes from PrioritizedConfig's own ordering.
     */
    public final PriorityBlockingQueue<PrioritizedConfig> probeQueue = new PriorityBlockingQueue<>();
    public Runnable onComplete;

    public final Handler mainHandler;
    public final ExecutorService executor;
    public final Context context;
    public final String testUrl;
    public final boolean usingFallbackUrl;
    /**
     * Starts at the number of pending servers; each worker decrements it after storing a result,
     * and reaching zero or below calls finish.
     */
    public final AtomicInteger pendingCount;
    /**
     * primaryCountry below zero means no single primary country, which widens the re-probe rules
     * in the constructor.
     */
    public final long startTimeMs, primaryCountry;
    public final HashMap<Long, Integer> nodeCounts = new HashMap<>();
    /**
     * Despite the name this counts upward: each finished probe increments it, and the country
     * completes when it reaches nodeCounts; a cache hit presets it to the group size, and it is
     * reset to 0 when the country is re-probed.
     */
    public final ConcurrentHashMap<Long, AtomicInteger> remainingNodes = new ConcurrentHashMap<>();
    public final HashMap<Long, String> cacheKeys = new HashMap<>();
    public final ConcurrentHashMap<String, ProbeResult> serverResults = new ConcurrentHashMap<>();
    public final HashSet<String> failedIds = new HashSet<>();
    public final Set<ProxyConfig> scheduled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * completedCountries holds countries whose entries in results are final, while
     * finishedCountries is filled only after onCountryNodeDone has also tried to persist them.
     */
    public final Set<Long> completedCountries = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final Set<Long> finishedCountries = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Guards both the constructor's offers and each worker's timed poll, so only one worker at a
     * time waits inside poll.
     */
    public final Object queueLock = new Object();
    public final boolean vpnMode, includeAll;
    /**
     * Always an unmodifiable map keyed "countryId:id" that is replaced whole, never edited in
     * place, so readers can iterate it without locking.
     */
    public volatile Map<String, ProbeResult> results = Collections.emptyMap();
    /**
     * running turns false exactly once, in shutdown; that makes finish, shutdown and
     * onCountryNodeDone no-ops afterwards and stops the workers' loops.
     */
    public volatile boolean running = true, cancelled, finished;

    public ProbeSession(Context appContext, String url, ArrayList<ProxyConfig> cfgs, long primary, boolean all, boolean vpn) {
        vpnMode = vpn;
        includeAll = all;
        mainHandler = new Handler(Looper.getMainLooper());
        context = appContext.getApplicationContext();
        primaryCountry = primary;
        // A null, empty or all-whitespace URL selects the built-in connectivity-check URL and is
        // reported as the fallback source in the start log.
        String cleanUrl = url == null ? "" : url.trim();
        usingFallbackUrl = cleanUrl.isEmpty();
        testUrl = usingFallbackUrl ? "http://connectivitycheck.gstatic.com/generate_204" : cleanUrl;
        ArrayList<ProxyConfig> pending = new ArrayList<>();
        HashMap<String, ProbeResult> resultBatch = new HashMap<>();
        if (cfgs != null && !cfgs.isEmpty()) {
            HashMap<Long, List<ProxyConfig>> groups = new HashMap<>();
            HashSet<String> knownServers = new HashSet<>();
            for (ProxyConfig cfg : cfgs) {
                // Skip null entries and servers already seen for the same country.
                String serverId = cfg == null ? null : cfg.countryId + ":" + cfg.id;
                if (cfg != null && knownServers.add(serverId))
                    groups.computeIfAbsent(cfg.countryId, k -> new ArrayList<>()).add(cfg);
            }
            for (Map.Entry<Long, List<ProxyConfig>> e : groups.entrySet()) {
                long country = e.getKey();
                List<ProxyConfig> group = e.getValue();
                // Every country gets a node count, a zeroed completion counter and a cache key
                // here, before the mode split, so the later steps can rely on these maps being
                // filled.
                nodeCounts.put(country, group.size());
                remainingNodes.put(country, new AtomicInteger());
                String key = cacheKey(country, group, testUrl);
                cacheKeys.put(country, key);
                // This prefix doubles as the scope under which failed ids are stored by
                // persistFailedIds and checked below.
                String persistedSelectionKey = cachePrefix(testUrl, country);
                // Outside VPN mode no cache is consulted and every server of every country is
                // probed.
                if (!vpnMode) {
                    pending.addAll(group);
                    continue;
                }
                if (country == primaryCountry) {
                    // Failed ids are only reused when they were stored for the same test scope.
                    Set<String> persistedFailures = Collections.emptySet();
                    if (country > 0L && ErrorFormatter.normalizeId(persistedSelectionKey) != null) {
                        String prefix = "country_" + country + "_";
                        // Reuse happens only when the stored scope equals the current URL and
                        // country prefix, so failures recorded against another test URL are
                        // ignored.
                        if (persistedSelectionKey.equals(AppUtils.getString3(ErrorFormatter.prefKey(prefix.concat("failed_scope")), null))) {
                            String stored = AppUtils.getString3(ErrorFormatter.prefKey(prefix.concat("failed_ids")), "");
                            if (stored != null && !stored.isEmpty()) {
                                HashSet<String> parsed = new HashSet<>();
                                for (String id : stored.split(",")) {
                                    if (ErrorFormatter.normalizeId(id) != null) parsed.add(id.toLowerCase(Locale.US));
                                }
                                persistedFailures = parsed;
                            }
                        }
                    }
                    failedIds.addAll(persistedFailures);
                }
                CacheEntry cached = ErrorFormatter.lookup(country, key, persistedSelectionKey);
                // Three cases follow: a cached answer with no error, an error (a miss), and an
                // entry with neither, which is a cached "no result".
                if (cached.error != null || cached.value != null) {
                    if (cached.error == null) {
                        MeasuredValue answer = (MeasuredValue) cached.value;
                        String id = (String) answer.value;
                        ProxyConfig cachedServer = null;
                        for (ProxyConfig c : group)
                            if (c != null && id.equalsIgnoreCase(c.id)) { cachedServer = c; break; }
                        if (cachedServer != null) {
                            // A primary target is the primary country, or, when includeAll is set
                            // and there is no primary, every country.
                            boolean primaryTarget = country == primaryCountry || (includeAll && primaryCountry < 0L);
                            long latencyMs = answer.amount;
                            ProbeResult cachedResult = new ProbeResult();
                            cachedResult.deviationMs = -1L;
                            cachedResult.failures = 1;
                            cachedResult.status = 1;
                            cachedResult.latencyMs = latencyMs;
                            cachedResult.server = cachedServer;
                            // Overwrites the -1 set just above with an estimate of half the
                            // latency, at least 1: a cached 120 ms gives 60, a cached 1 ms gives
                            // 1.
                            cachedResult.deviationMs = Math.max(1L, latencyMs / 2L);
                            resultBatch.put(cachedServer.countryId + ":" + cachedServer.id, cachedResult);
                            completedCountries.add(country);
                            AtomicInteger remaining = remainingNodes.get(country);
                            // Presetting the counter to the group size marks the country as
                            // already complete, so its cached entry stands without any probes.
                            if (remaining != null) remaining.set(group.size());
                            logCacheHit(country, cached.timestamp, "success");
                            // Primary targets keep the cached entry in results, but all their
                            // servers are probed again; the entry is replaced once the last of
                            // them reports.
                            if (primaryTarget) {
                                completedCountries.remove(country);
                                remainingNodes.get(country).set(0);
                                pending.addAll(group);
                            }
                            continue;
                        }
                        // The cached id matches no server in the current group, so the entry falls
                        // through to the miss handling below.
                        App.logVpnService("UI result cache miss: country=" + country +
                                ", reason=server_removed, ageMs=" + ageMs(cached.timestamp));
                    } else {
                        App.logVpnService("UI result cache miss: country=" + country +
                                ", reason=" + cached.error + ", ageMs=" + ageMs(cached.timestamp));
                    }
                    // On a miss only the primary country, or every country when there is no
                    // primary, is probed; other countries are left with no entries in results.
                    if (primaryCountry < 0L || country == primaryCountry) pending.addAll(group);
                } else {
                    // A cached "no result" is accepted like a hit, with no entry added, unless the
                    // country is a primary target and is probed again.
                    completedCountries.add(country);
                    AtomicInteger remaining = remainingNodes.get(country);
                    if (remaining != null) remaining.set(group.size());
                    logCacheHit(country, cached.timestamp, "no_result");
                    if (country == primaryCountry || (includeAll && primaryCountry < 0L)) {
                        completedCountries.remove(country);
                        remainingNodes.get(country).set(0);
                        pending.addAll(group);
                    }
                }
            }
            // Only reached when configs were given; otherwise results keeps its initial empty map.
            results = Collections.unmodifiableMap(resultBatch);
        }
        pendingCount = new AtomicInteger(pending.size());
        startTimeMs = System.currentTimeMillis();
        executor = Executors.newFixedThreadPool(PING_CONCURRENCY);
        // Shuffling randomises the insertion order, so servers with equal priority are not queued
        // in list order.
        Collections.shuffle(pending);
        for (ProxyConfig cfg : pending) {
            // scheduled makes sure a config that appears twice in pending is queued only once.
            if (!scheduled.add(cfg)) continue;
            synchronized (queueLock) {
                // Servers of the primary country that failed last time get priority 0, all others 10.
                int priority = primaryCountry == cfg.countryId &&
                        cfg.id != null && failedIds.contains(cfg.id.toLowerCase(Locale.US)) ? 0 : 10;
                probeQueue.offer(new PrioritizedConfig(cfg, priority));
            }
        }
        // Nothing to probe: finish marks the session finished and shuts the unused pool. Listeners
        // and onComplete cannot have been set yet, so no refresh or completion callback is posted
        // from here.
        if (pending.isEmpty()) {
            App.logVpnService("UI initial cache restored without new server tests");
            finish();
        } else {
            if (usingFallbackUrl) App.logVpnService("UI initial scan fell back to the built-in test URL; the API sent no Version.setting.url_test");
            App.logVpnService("UI initial scan started: pending=" + pending.size() +
                    ", concurrency=" + PING_CONCURRENCY + ", timeoutSeconds=" + PING_TIMEOUT +
                    ", primaryBudgetMs=" + PRIMARY_SCAN_BUDGET_MS +
                    ", sampling=" + PING_SAMPLES +
                    ", testUrlSource=" + (usingFallbackUrl ? "fallback" : "api") +
                    ", testUrl=" + testUrl + ", scope=" + scopeName() + ", scan=" + scanId);
            startWorkers();
        }
    }

    /**
     * Builds an order-independent key from the scope prefix and the sorted, lower-cased server
     * ids, skipping null servers and ids: country 7 with ids "B" and "a" gives
     * "server-probe-v4|<url>|7|a|b".
     */
    public static String cacheKey(long country, List<ProxyConfig> servers, String url) {
        ArrayList<String> ids = new ArrayList<>();
        for (ProxyConfig server : servers)
            if (server != null && server.id != null) ids.add(server.id.toLowerCase(Locale.US));
        Collections.sort(ids);
        StringBuilder builder = new StringBuilder(cachePrefix(url, country));
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) builder.append('|');
            builder.append(ids.get(i));
        }
        return builder.toString();
    }

    /**
     * The trailing '|' lets cacheKey append the ids directly after the country.
     */
    public static String cachePrefix(String url, long country) {
        return "server-probe-v4|" + url + "|" + country + "|";
    }

    /**
     * Returns -1 for a missing or non-positive timestamp, and clamps a timestamp in the future to
     * 0.
     */
    public static long ageMs(long timestamp) {
        return timestamp <= 0 ? -1L : Math.max(0L, System.currentTimeMillis() - timestamp);
    }

    public static void logCacheHit(long country, long timestamp, String state) {
        App.logVpnService("UI result cache hit: country=" + country + ", state=" + state +
                ", ageMs=" + ageMs(timestamp));
    }

    public final void cancel() {
        // Logs only on the first cancel of a still-running scan; later calls and cancels after
        // finish stay silent.
        if (!cancelled && running) {
            App.logVpnService("UI scan cancelled: scope=" + scopeName() + ", scan=" + scanId +
                    ", pending=" + pendingCount.get());
        }
        cancelled = true;
        // Dropping the callback and listeners here, and setting cancelled, also silences callbacks
        // already posted, because those check cancelled when they run.
        onComplete = null;
        listeners.clear();
        cache.clear();
        shutdown();
    }

    /** Probes one server within the per-probe timeout. */
    public final ProbeResult probeServer(ProxyConfig server) {
        UrlProbe prober = new UrlProbe(context, testUrl, server);
        String runId = server.id;
        // Cast to int for the runner; with the current constants this is 8000 ms.
        int budgetMs = (int) Math.min(8000L, PING_TIMEOUT * 1000L);
        long startNanos = System.nanoTime();
        CoreController core = new CoreController();
        AtomicReference<ProbeResult> lastResult = new AtomicReference<>();
        try {
            // core.stop is handed to the runner as its stop action, and lastResult gives the probe
            // a place to leave a partial result for the generic failure path below.
            return (ProbeResult) ProbeRunner.runProbe(new ProbeContext(prober, runId, startNanos,
                    budgetMs, core, lastResult), budgetMs, () -> core.stop());
        } catch (ProbeCapacityException deferred) {
            App.logVpnService("ui probe deferred: server=" + runId + ", reason=capacity");
            return new ProbeResult(3, server, "Probe capacity unavailable");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new ProbeResult(3, server, "Probe cancelled");
        } catch (Exception error) {
            App.logVpnService("ui server probe ended: " + error.getClass().getSimpleName() +
                    ", server=" + runId);
            // A partial result recorded before the failure is preferred; otherwise the server gets
            // status 2.
            ProbeResult partial = lastResult.get();
            return partial != null ? partial : new ProbeResult(2, server, "Probe deadline exceeded or worker unavailable");
        }
    }

    /**
     * Starts exactly PING_CONCURRENCY loops, one per pool thread, all sharing the one queue.
     */
    public final synchronized void startWorkers() { for (int i = 0; i < PING_CONCURRENCY; i++) executor.execute(this::worker); }

    private void worker() {
        try {
            while (running && !Thread.currentThread().isInterrupted()) {
                PrioritizedConfig prioritizedServer;
                synchronized (queueLock) {
                    if (!running) break;
                    // The 250 ms timeout makes each worker wake up and re-check running, instead
                    // of blocking forever on an empty queue.
                    prioritizedServer = probeQueue.poll(250, TimeUnit.MILLISECONDS);
                }
                if (prioritizedServer == null) continue;
                ProxyConfig server = prioritizedServer.config;
                ProbeResult result = probeServer(server);
                // A probe that ends after shutdown is dropped without being recorded or counted.
                if (!running) break;
                // The result must be in serverResults before onCountryNodeDone runs, because that
                // method copies this country's entries from it.
                serverResults.put(server.countryId + ":" + server.id, result);
                onCountryNodeDone(server.countryId);
                // The last probe to finish triggers finish; shutdownNow then interrupts the
                // remaining workers, which leave via the catch below.
                if (pendingCount.decrementAndGet() <= 0) finish();
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public final synchronized void onCountryNodeDone(long country) {
        if (!running) return;
        AtomicInteger left = remainingNodes.get(country);
        Integer total = nodeCounts.get(country);
        // Returns until the counter reaches the total: with 3 nodes, the first two calls leave,
        // and the third gives 3 >= 3 and publishes the country.
        if (left == null || total == null || left.incrementAndGet() < total) return;
        // Replace this country's results with the freshly probed ones.
        HashMap<String, ProbeResult> nextBatch = new HashMap<>(results);
        // Removes every entry of this country, including a cached one, so only the fresh probes,
        // failed ones included, represent it.
        nextBatch.entrySet().removeIf(e -> e.getValue().server != null &&
                e.getValue().server.countryId == country);
        for (Map.Entry<String, ProbeResult> e : serverResults.entrySet()) {
            if (e.getValue().server != null && e.getValue().server.countryId == country)
                nextBatch.put(e.getKey(), e.getValue());
        }
        results = Collections.unmodifiableMap(nextBatch);
        // Marked complete before persisting, so a persistence error cannot leave the country out
        // of the published results.
        completedCountries.add(country);
        try {
            persistFailedIds(country);
            persistCountry(country, System.currentTimeMillis());
            if (vpnMode && country == primaryCountry) {
                // The global best is chosen over all countries in results, though this runs only
                // when the primary country completes.
                ProbeResult best = bestResult();
                if (best != null && best.server != null) {
                    ErrorFormatter.saveGlobalResult(best.server, best.latencyMs, System.currentTimeMillis());
                } else {
                    AppUtils.removeList(ErrorFormatter.prefKey("global_id"));
                    AppUtils.removeList(ErrorFormatter.prefKey("global_ping"));
                    AppUtils.removeList(ErrorFormatter.prefKey("global_time"));
                }
            }
        } catch (RuntimeException persistFailure) {
            App.logVpnService("UI country cache persist failed: country=" + country +
                    ", reason=" + persistFailure.getMessage());
        } finally {
            finishedCountries.add(country);
            ProbeResult countryBest = bestResultForCountry(country);
            App.logVpnService("UI country complete: scope=" + scopeName() + ", scan=" + scanId +
                    ", country=" + country + ", nodes=" + total + ", status=" +
                    (countryBest == null ? "NOK" : "OK") + ", pingMs=" +
                    (countryBest == null ? -1L : countryBest.latencyMs));
            if (country == primaryCountry) notifyListeners();
        }
    }

    public final void notifyListeners() {
        for (RefreshCallback listener : listeners) {
            // Posted per listener to the main thread; cancelled is checked when the callback runs,
            // so a cancel between posting and running suppresses it.
            Runnable callback = () -> {
                if (cancelled) return;
                listener.onRefresh();
            };
            mainHandler.post(callback);
        }
    }

    public final synchronized void finish() {
        // Guarded by running, so it runs at most once and does nothing after a cancel, since
        // cancel has already shut down.
        if (!running) return;
        finished = true;
        shutdown();
        notifyListeners();
        // Read into a local so the posted lambda is unaffected if cancel clears the field
        // afterwards; the cancelled check still suppresses it.
        Runnable callback = onComplete;
        if (callback != null) mainHandler.post(() -> { if (!cancelled) callback.run(); });
    }

    public final void saveScanResults() {
        if (!vpnMode) return;
        long now = System.currentTimeMillis();
        int successful = 0, failedCountries = 0;
        // Covers every grouped country, including cached ones that were never probed; each is
        // written with the current time and its cacheKeys entry.
        for (Long country : nodeCounts.keySet()) {
            ProbeResult best = bestResultForCountry(country);
            if (best == null || best.server == null) {
                ErrorFormatter.saveCountryNoResult(country, now, cacheKeys.get(country));
                failedCountries++;
            } else {
                ErrorFormatter.saveCountryResult(best.server, best.latencyMs, now, cacheKeys.get(country));
                successful++;
            }
        }
        ProbeResult best = bestResult();
        if (best != null && best.server != null) {
            ErrorFormatter.saveGlobalResult(best.server, best.latencyMs, now);
        } else {
            AppUtils.removeList(ErrorFormatter.prefKey("global_id"));
            AppUtils.removeList(ErrorFormatter.prefKey("global_ping"));
            AppUtils.removeList(ErrorFormatter.prefKey("global_time"));
        }
        // tested counts every entry in results, including restored cache entries and failed
        // probes.
        App.logVpnService("UI initial scan cached: durationMs=" + (now - startTimeMs) +
                ", tested=" + results.size() + ", successfulCountries=" + successful +
                ", noResultCountries=" + failedCountries);
    }

    /** Stores the country's failed server ids together with the test scope they belong to. */
    public final void persistFailedIds(long country) {
        if (!vpnMode) return;
        ArrayList<String> failed = new ArrayList<>();
        for (ProbeResult result : serverResults.values()) {
            ProxyConfig server = result.server;
            // Any status other than 1 counts as failed, and only this scan's fresh probes are
            // considered, not restored cache entries.
            if (server != null && server.countryId == country && result.status != 1)
                failed.add(server.id);
        }
        String key = cachePrefix(testUrl, country);
        // Nothing is written for non-positive countries or when the scope key does not validate,
        // matching the checks the constructor makes before reading.
        if (country <= 0 || ErrorFormatter.normalizeId(key) == null) return;
        String prefix = "country_" + country + "_";
        StringBuilder builder = new StringBuilder();
        for (String id : failed) {
            if (ErrorFormatter.normalizeId(id) == null) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(id.toLowerCase(Locale.US));
        }
        // An empty list is stored as an empty string, which the constructor reads back as no
        // failures, clearing old ones.
        AppUtils.putString(ErrorFormatter.prefKey(prefix.concat("failed_ids")), builder.toString());
        // Storing the scope next to the ids lets the constructor reject ids recorded for another
        // test URL.
        AppUtils.putString(ErrorFormatter.prefKey(prefix.concat("failed_scope")), key);
    }

    public final void persistCountry(long country, long timestamp) {
        // Writes the country's best working server, or a "no result" marker when none succeeded,
        // under the country's cache key.
        if (!vpnMode) return;
        ProbeResult best = bestResultForCountry(country);
        if (best == null || best.server == null) {
            ErrorFormatter.saveCountryNoResult(country, timestamp, cacheKeys.get(country));
        } else {
            ErrorFormatter.saveCountryResult(best.server, best.latencyMs, timestamp, cacheKeys.get(country));
        }
    }

    public final String scopeName() { return vpnMode ? "vpn" : "residential"; }

    /**
     * Called from finish and cancel; the running guard makes repeated calls harmless.
     */
    public final synchronized void shutdown() {
        if (!running) return;
        running = false;
        // Clearing scheduled along with the queue drops all queued work; shutdownNow interrupts
        // workers blocked in poll or inside a probe.
        probeQueue.clear();
        scheduled.clear();
        executor.shutdownNow();
    }

    /**
     * Only results with status 1 and a server are eligible; returns null when none exists,
     * including when results is empty.
     */
    public final ProbeResult bestResult() {
        ProbeResult best = null;
        for (ProbeResult result : results.values())
            if (result.server != null && result.status == 1 &&
                    (best == null || compareResults(result, best) < 0)) best = result;
        return best;
    }

    /**
     * Same eligibility rule as bestResult, keeping the best result for each country; countries
     * without a working server are absent.
     */
    public final Map<Long, ProbeResult> bestResultsByCountry() {
        HashMap<Long, ProbeResult> selected = new HashMap<>();
        for (ProbeResult result : results.values()) {
            ProxyConfig server = result.server;
            if (server == null || result.status != 1) continue;
            ProbeResult current = selected.get(server.countryId);
            if (current == null || compareResults(result, current) < 0)
                selected.put(server.countryId, result);
        }
        return Collections.unmodifiableMap(selected);
    }

    /**
     * Returns null when the country has no status-1 result, which callers treat as a "no result"
     * country.
     */
    public final ProbeResult bestResultForCountry(long country) {
        ProbeResult best = null;
        for (ProbeResult result : results.values())
            if (result.server != null && result.server.countryId == country && result.status == 1 &&
                    (best == null || compareResults(result, best) < 0)) best = result;
        return best;
    }

    /** Lower deviation, then lower latency, then the higher failures count, then server id. */
    public static int compareResults(ProbeResult a, ProbeResult b) {
        long aLatency = a.latencyMs, bLatency = b.latencyMs;
        // A negative deviation is replaced by the same half-latency estimate used for cached
        // entries, or by Long.MAX_VALUE when latency is not positive: a 100 ms result with
        // deviation -1 counts as 50 and beats an 80 ms result with deviation 60.
        long aDeviation = a.deviationMs >= 0 ? a.deviationMs :
                aLatency > 0 ? Math.max(1L, aLatency / 2L) : Long.MAX_VALUE;
        long bDeviation = b.deviationMs >= 0 ? b.deviationMs :
                bLatency > 0 ? Math.max(1L, bLatency / 2L) : Long.MAX_VALUE;
        if (aDeviation != bDeviation) return Long.compare(aDeviation, bDeviation);
        if (aLatency != bLatency) return Long.compare(aLatency, bLatency);
        // The arguments are swapped here, so the result with more failures sorts first.
        if (a.failures != b.failures) return Integer.compare(b.failures, a.failures);
        // Both servers must be non-null; every caller in this class filters out results without a
        // server first.
        String aId = a.server.id == null ? "" : a.server.id;
        String bId = b.server.id == null ? "" : b.server.id;
        return aId.compareToIgnoreCase(bId);
    }
}
