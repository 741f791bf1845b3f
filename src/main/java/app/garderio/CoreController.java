/*
 * Rewrites a JSON proxy-core configuration into a form the bundled core accepts, and runs one core
 * instance at a time through reflection. sanitizeConfig sets logging, stats, inbound tags, DNS and
 * routing. loadConfig passes the result to the core and retries once with roundrobin balancers
 * changed to leastLoad if the core rejects that strategy. start, stop and snapshot share the core
 * and stopped fields under lock. start replaces any earlier instance and checks stopped after each
 * slow step, while stop ends the controller for good. snapshot gives callers a CoreHandle over the
 * live core, or over null once stopped.
 */
package app.garderio;

import android.content.Context;

import app.core.GoCrashReporter;
import logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvonia.vpn.client.App;

import java.util.LinkedHashSet;
import java.util.Locale;

public final class CoreController {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Guards core and stopped. Core instances are closed outside this lock, so it is only held
     * while fields are read or swapped.
     */
    public final Object lock = new Object();
    public Object core;
    /**
     * Set only by stop(). Nothing in this class sets it back to false, so once stopped the
     * controller refuses every later start.
     */
    public boolean stopped;

    public static void addHost(LinkedHashSet<String> hosts, JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return;
        String raw = element.getAsString();
        if (raw == null) return;
        String host = raw.trim().toLowerCase(Locale.US);
        if (host.startsWith("[") && host.endsWith("]") && host.length() > 2)
            host = host.substring(1, host.length() - 1);
        // Any colon rejects the value, so IPv6 literals and host:port strings both count as
        // non-hosts.
        if (host.isEmpty()
                || "localhost".equals(host)
                || host.indexOf(':') >= 0
                || host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return;
        }
        hosts.add(host);
    }

    /**
     * Reads the address of each object in settings[key]. This covers the vnext and servers
     * layouts, where each entry carries its own address. Non-object entries and a missing or
     * non-array key are ignored.
     */
    public static void collectServerHosts(
            LinkedHashSet<String> hosts, JsonObject settings, String key) {
        if (!settings.has(key) || !settings.get(key).isJsonArray()) return;
        for (JsonElement server : settings.getAsJsonArray(key)) {
            if (server.isJsonObject()) addHost(hosts, server.getAsJsonObject().get("address"));
        }
    }

    /**
     * Calls close() reflectively. A failure is recorded and logged rather than rethrown, so
     * callers can always continue their shutdown or restart path.
     */
    public static void closeCore(Object target) {
        if (target == null) return;
        try {
            target.getClass().getMethod("close").invoke(target);
        } catch (Throwable e) {
            GoCrashReporter.recordRecoveredPanic("close", e);
            App.logVpnService("Garderio stop error: " + ErrorFormatter.describe(e));
        }
    }

    /**
     * A rule matches when its outboundTag string equals outboundTag and its inboundTag is either
     * that string or an array containing it. Non-object rules and non-string tags are skipped.
     */
    public static boolean hasRoutingRule(JsonArray rules, String inboundTag, String outboundTag) {
        for (JsonElement element : rules) {
            if (!element.isJsonObject()) continue;
            JsonObject rule = element.getAsJsonObject();
            if (!rule.has("outboundTag")
                    || !rule.get("outboundTag").isJsonPrimitive()
                    || !outboundTag.equals(rule.get("outboundTag").getAsString())
                    || !rule.has("inboundTag")) continue;
            JsonElement selector = rule.get("inboundTag");
            if (selector.isJsonPrimitive()) {
                if (inboundTag.equals(selector.getAsString())) return true;
            } else if (selector.isJsonArray()) {
                for (JsonElement tag : selector.getAsJsonArray()) {
                    if (tag.isJsonPrimitive() && inboundTag.equals(tag.getAsString())) return true;
                }
            }
        }
        return false;
    }

    /**
     * Produces {"inboundTag":[inboundTag],"outboundTag":outboundTag,"type":"field"}, the shape
     * that hasRoutingRule later recognises.
     */
    public static JsonObject buildInboundRule(String inboundTag, String outboundTag) {
        JsonArray tags = new JsonArray();
        tags.add(inboundTag);
        JsonObject rule = new JsonObject();
        rule.add("inboundTag", tags);
        rule.addProperty("outboundTag", outboundTag);
        rule.addProperty("type", "field");
        return rule;
    }

    /**
     * Only an InvocationTargetException whose described text ends with the roundrobin error gets a
     * retry. Every other failure is rethrown unchanged.
     */
    public static void loadConfig(Object target, java.lang.reflect.Method loadConfig, String config)
            throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        java.lang.reflect.InvocationTargetException failure;
        try {
            loadConfig.invoke(target, config);
            return;
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!ErrorFormatter.describe(e).endsWith("unknown balancing strategy: roundrobin")) throw e;
            failure = e;
        }

        String compatibleConfig = null;
        // Re-parses the original text rather than reusing the sanitised tree, so the retry changes
        // nothing but the balancer strategy types.
        JsonObject parsed = GSON.fromJson(config, JsonObject.class);
        if (parsed != null
                && parsed.has("routing")
                && parsed.get("routing").isJsonObject()) {
            JsonObject routing = parsed.getAsJsonObject("routing");
            boolean changed = false;
            if (routing.has("balancers") && routing.get("balancers").isJsonArray()) {
                for (JsonElement balancerElement : routing.getAsJsonArray("balancers")) {
                    if (!balancerElement.isJsonObject()) continue;
                    JsonObject balancer = balancerElement.getAsJsonObject();
                    if (!balancer.has("strategy") || !balancer.get("strategy").isJsonObject()) continue;
                    JsonObject strategy = balancer.getAsJsonObject("strategy");
                    if (strategy.has("type")
                            && strategy.get("type").isJsonPrimitive()
                            && "roundrobin".equals(strategy.get("type").getAsString())) {
                        strategy.addProperty("type", "leastLoad");
                        changed = true;
                    }
                }
            }
            if (changed) compatibleConfig = GSON.toJson(parsed);
        }

        // If no balancer was actually rewritten, the retry would hit the same error, so the first
        // failure is rethrown instead.
        if (compatibleConfig == null)
            throw failure;
        App.logVpnService(
                "Garderio core lacks roundrobin support; using leastLoad. Rebuild the core AAR to enable round-robin.");
        loadConfig.invoke(target, compatibleConfig);
    }

    /**
     * Returns the rewritten config as JSON, or null when the input parses to nothing, such as an
     * empty string. Malformed JSON makes Gson throw.
     */
    public static String sanitizeConfig(String config) {
        JsonObject root = GSON.fromJson(config, JsonObject.class);
        if (root == null) {
            Logger.error("Garderio config is empty");
            return null;
        }

        JsonObject log = root.has("log") && root.get("log").isJsonObject()
                ? root.getAsJsonObject("log")
                : new JsonObject();
        // The existing log object is kept but its level is always overwritten: info in debug mode,
        // none otherwise.
        log.addProperty("loglevel", App.debugMode ? "info" : "none");
        root.add("log", log);

        // Always provide a stats object so the core records traffic stats.
        if (!root.has("stats") || !root.get("stats").isJsonObject())
            root.add("stats", new JsonObject());

        JsonArray inbounds = root.has("inbounds") && root.get("inbounds").isJsonArray()
                ? root.getAsJsonArray("inbounds")
                : null;
        if (inbounds != null) {
            for (JsonElement inboundElement : inbounds) {
                if (!inboundElement.isJsonObject()) continue;
                JsonObject inbound = inboundElement.getAsJsonObject();
                if (inbound.has("tag")
                        && inbound.get("tag").isJsonPrimitive()
                        && "socks".equals(inbound.get("tag").getAsString())) {
                    // Inbounds tagged socks are renamed to a fixed local tag. Routing rules that
                    // name "socks" are left as they were.
                    inbound.addProperty("tag", "lanvonia-local-socks");
                }
            }
        }

        // Proxy server hostnames found in each outbound's settings (address, vnext[].address,
        // servers[].address). DNS and routing are changed only when at least one is found.
        LinkedHashSet<String> serverHosts = new LinkedHashSet<>();
        if (root.has("outbounds") && root.get("outbounds").isJsonArray()) {
            for (JsonElement outboundElement : root.getAsJsonArray("outbounds")) {
                if (!outboundElement.isJsonObject()) continue;
                JsonObject outbound = outboundElement.getAsJsonObject();
                if (!outbound.has("settings") || !outbound.get("settings").isJsonObject()) continue;
                JsonObject settings = outbound.getAsJsonObject("settings");
                addHost(serverHosts, settings.get("address"));
                collectServerHosts(serverHosts, settings, "vnext");
                collectServerHosts(serverHosts, settings, "servers");
            }
        }

        if (!serverHosts.isEmpty()) {
            JsonObject dns = root.has("dns") && root.get("dns").isJsonObject()
                    ? root.getAsJsonObject("dns")
                    : new JsonObject();
            dns.addProperty("fallbackStrategy", "disabledIfAnyMatch");

            JsonArray dnsServers = dns.has("servers") && dns.get("servers").isJsonArray()
                    ? dns.getAsJsonArray("servers")
                    : new JsonArray();
            // An empty server list first gets a default server with no domains. The dns-direct
            // server is then appended, so an empty list ends with two entries.
            if (dnsServers.size() == 0) {
                JsonObject server = new JsonObject();
                server.addProperty("address", "tcp://1.1.1.1");
                server.add("domains", new JsonArray());
                server.addProperty("queryStrategy", "UseIP");
                dnsServers.add(server);
            }

            // Reuses the first server tagged dns-direct if one exists; otherwise a new one is
            // appended below.
            JsonObject dnsServer = null;
            for (JsonElement server : dnsServers) {
                if (!server.isJsonObject()) continue;
                JsonObject candidate = server.getAsJsonObject();
                if (candidate.has("tag")
                        && candidate.get("tag").isJsonPrimitive()
                        && "dns-direct".equals(candidate.get("tag").getAsString())) {
                    dnsServer = candidate;
                    break;
                }
            }
            if (dnsServer == null) {
                dnsServer = new JsonObject();
                dnsServer.addProperty("address", "tcp://1.1.1.1");
                dnsServer.addProperty("fallbackStrategy", "disabled");
                dnsServer.addProperty("queryStrategy", "UseIP");
                dnsServer.addProperty("tag", "dns-direct");
                dnsServers.add(dnsServer);
            }

            // Existing domain entries keep their order and come first, followed by the server
            // hosts. With hosts a.com and b.com, and an existing "full:a.com", the result is
            // ["full:a.com","full:b.com"].
            LinkedHashSet<String> domains = new LinkedHashSet<>();
            if (dnsServer.has("domains") && dnsServer.get("domains").isJsonArray()) {
                for (JsonElement domain : dnsServer.getAsJsonArray("domains")) {
                    if (domain.isJsonPrimitive()) domains.add(domain.getAsString());
                }
            }
            for (String host : serverHosts) domains.add("full:" + host);
            JsonArray dnsDomains = new JsonArray();
            for (String domain : domains) dnsDomains.add(domain);
            dnsServer.add("domains", dnsDomains);

            // Re-adding is needed when dnsServers or dns was newly created; for existing objects
            // it replaces the value with itself.
            dns.add("servers", dnsServers);
            root.add("dns", dns);
        }

        JsonObject routing = root.has("routing") && root.get("routing").isJsonObject()
                ? root.getAsJsonObject("routing")
                : new JsonObject();
        JsonArray rules = routing.has("rules") && routing.get("rules").isJsonArray()
                ? routing.getAsJsonArray("rules")
                : new JsonArray();
        boolean hasDnsInRule = hasRoutingRule(rules, "dns-in", "dns-out");
        boolean hasDnsDirectRule = hasRoutingRule(rules, "dns-direct", "direct");
        // The dns-in rule is always ensured. The dns-direct to direct rule is needed only when
        // server hosts exist, because only then is the dns-direct server set up.
        if (!hasDnsInRule || (!serverHosts.isEmpty() && !hasDnsDirectRule)) {
            JsonArray mergedRules = new JsonArray();
            if (!hasDnsInRule) mergedRules.add(buildInboundRule("dns-in", "dns-out"));
            if (!serverHosts.isEmpty() && !hasDnsDirectRule)
                mergedRules.add(buildInboundRule("dns-direct", "direct"));
            // New rules go ahead of the existing ones, which are copied after them in their
            // original order.
            for (JsonElement rule : rules) mergedRules.add(rule);
            routing.add("rules", mergedRules);
        }
        root.add("routing", routing);
        App.logVpnService(
                "Garderio config sanitized: stats, WebSocket/DNS compatibility, serverDomains="
                        + serverHosts.size());
        return GSON.toJson(root);
    }

    public final CoreHandle snapshot() {
        synchronized (lock) {
            // Once stopped, the handle wraps null, so every invokeMethod call on it returns null.
            return new CoreHandle(stopped ? null : core);
        }
    }

    /**
     * Returns true only when the new core has started and stop() has not run. Any exception,
     * including one from a null sanitised config at the length call, is caught and yields false.
     */
    public final boolean start(Context context, String config) {
        Object stale;
        synchronized (lock) {
            if (stopped) return false;
            stale = core;
            core = null;
        }
        // The previous instance is closed outside the lock, after core is cleared, so a snapshot
        // taken meanwhile sees no core.
        closeCore(stale);
        Object target = null;
        try {
            App.logVpnService("Garderio startup stage: initialize runtime");
            ErrorFormatter.initRuntime(context.getApplicationContext());
            App.logVpnService("Garderio startup stage: resolve V2RayInstance");
            // Touch a static field so the core class is loaded before the reflective lookups.
            int ignored = libexclavecore.V2RayInstance.l;
            java.lang.reflect.Method loadConfig =
                    libexclavecore.V2RayInstance.class.getMethod("loadConfig", String.class);
            java.lang.reflect.Method start =
                    libexclavecore.V2RayInstance.class.getMethod("start");
            String runnableConfig = sanitizeConfig(config);
            target = libexclavecore.V2RayInstance.class.getDeclaredConstructor().newInstance();
            App.logVpnService("Garderio startup stage: load config, bytes=" + runnableConfig.length());
            loadConfig(target, loadConfig, runnableConfig);
            App.logVpnService("Garderio startup stage: config loaded");
            // core is published before start() is invoked, so a concurrent stop() can find and
            // close an instance that is still starting.
            synchronized (lock) {
                if (stopped) {
                    closeCore(target);
                    return false;
                }
                core = target;
            }
            App.logVpnService("Garderio startup stage: start core");
            start.invoke(target);
            App.logVpnService("Garderio startup stage: core start returned");
            // Checks again, because stop() may have run while start() was executing. In that case
            // stop already took and closed core, and closing target here again ends this path.
            synchronized (lock) {
                if (stopped) {
                    closeCore(target);
                    return false;
                }
                core = target;
            }
            App.logVpnService("Garderio core started");
            return true;
        } catch (Throwable e) {
            GoCrashReporter.recordRecoveredPanic("start", e);
            App.logVpnService("Garderio start error: " + ErrorFormatter.describe(e));
            synchronized (lock) {
                // core is cleared only if it still holds this attempt's instance. If target is
                // still null because construction never happened, closeCore below does nothing.
                if (core == target) core = null;
            }
            closeCore(target);
            return false;
        }
    }

    /**
     * Marks the controller stopped before closing, so a start() running at the same time closes
     * its own instance at its next check.
     */
    public final void stop() {
        Object target;
        synchronized (lock) {
            stopped = true;
            target = core;
            core = null;
        }
        closeCore(target);
    }
}
