/*
 * Turns proxy share links into outbound JSON objects and assembles them into a full proxy-core
 * configuration. That configuration has a local SOCKS inbound, health-checked balancers, DNS
 * servers and routing rules. buildSmartConfig walks the server list and converts each link through
 * parseShareLink. parseShareLink sends five schemes through a bean-based path and the others to
 * parseAnyTls, parseHysteria2, parseSsh or parseTuic. buildSmartConfig then groups the accepted
 * outbounds under balancers from buildBalancer. buildProbeConfig reuses that result and adds a
 * second SOCKS inbound routed to the main balancer, and all JSON passes through the one shared
 * Gson instance.
 */
package app.garderio;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvonia.vpn.client.App;

import bean.ProxyBean;
import app.model.ServerCatalog;
import app.model.ServerEndpoint;
import holder.ValuePair;
import logging.Logger;
import app.config.ProxyConfig;
import app.config.TrackerCategory;
import com.google.gson.reflect.TypeToken;
import app.callbacks.MultiDispatcher;
import app.storage.AppUtils;
import app.core.AppHelpers;
import app.core.UrlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and, being abstract, cannot be instantiated itself.
 */
public abstract class ConfigBuilder {
    /**
     * Shared serializer, created in the static block at the end of the class. HTML escaping is
     * off, so characters such as '<', '>', '&' and '=' in domains, keys and URLs stay literal in
     * the output JSON.
     */
    public static final Gson gson;

    /**
     * Adds the key only when the value parses as a positive long. Blank, non-numeric, zero,
     * negative or out-of-range input leaves target untouched: "100" adds 100, while "0", "-5" or
     * "10M" add nothing.
     */
    public static void setLongIfNumeric(JsonObject target, String key, String value) {
        if (!isBlank(value)) {
            try {
                long parsed = Long.parseLong(value);
                if (parsed > 0L) {
                    target.addProperty(key, parsed);
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Builds a new rule on each call that sends the listed domains to the balancer tagged
     * ai-balancer. The rule refers to that balancer only by tag, so callers add it only when the
     * AI balancer is built too.
     */
    public static JsonObject buildAiDomainRule() {
        JsonArray domains = new JsonArray();

        for (String domain : new String[]{
                "labs.google",
                "flow.google",
                "flow.google.com",
                "google.com",
                "googleapis.com",
                "gstatic.com",
                "google-analytics.com",
                "googleusercontent.com",
                "generativelanguage.googleapis.com",
                "ai.google.dev",
                "bard.google.com",
                "gemini.google.com",
                "makersuite.google.com",
                "aistudio.google.com",
                "openai.com",
                "chatgpt.com",
                "reddit.com",
                "apple.com",
                "icloud.com",
                "showip.net",
                "cdn-apple.com"
        }) {
            // Every entry gets the domain: prefix in front of the bare name.
            domains.add("domain:" + domain);
        }

        JsonObject rule = new JsonObject();
        rule.addProperty("balancerTag", "ai-balancer");
        rule.add("domain", domains);
        rule.addProperty("type", "field");
        return rule;
    }

    /**
     * Returns null unless the URI has a host and a positive port. The decoded user-info becomes
     * the password, an empty string when absent. The TLS stream built from the query gets its
     * sockopt block before it is attached as streamSettings.
     */
    public static JsonObject parseAnyTls(Uri uri, String remarks) {
        if (!isValidHostPort(uri)) {
            return null;
        }

        // These query parameters feed the SNI and ALPN choices made in buildTlsStream.
        LinkedHashMap query = UrlUtils.parseQuery(uri.getEncodedQuery(), true);

        JsonObject settings = new JsonObject();
        settings.addProperty("address", uri.getHost());
        settings.addProperty("port", uri.getPort());
        String encodedUserInfo = uri.getEncodedUserInfo();
        settings.addProperty("password", encodedUserInfo == null ? "" : Uri.decode(encodedUserInfo));

        JsonObject outbound = wrapOutbound(settings, "anytls", remarks);
        JsonObject stream = buildTlsStream(query, uri.getHost());
        applySockopt(stream);
        outbound.add("streamSettings", stream);
        return outbound;
    }

    /**
     * Common outbound envelope of protocol name, protocol settings and tag. The tag is what
     * balancer selectors, fallback tags and routing rules in this class refer to.
     */
    public static JsonObject wrapOutbound(JsonObject settings, String protocol, String tag) {
        JsonObject outbound = new JsonObject();
        outbound.addProperty("protocol", protocol);
        outbound.add("settings", settings);
        outbound.addProperty("tag", tag);
        return outbound;
    }

    public static BuiltConfig buildProbeConfig(ArrayList<ProxyConfig> proxies) {
        // The filtering flag is read from stored settings under a key made by AppHelpers.loginKey,
        // defaulting to off.
        boolean dnsFiltering = AppUtils.getBoolean2(
                AppHelpers.loginKey("dns_filtering_enable"), false);
        BuiltConfig result = buildSmartConfig(proxies, 2080, dnsFiltering, true);
        // No usable server gives no config.
        if (result == null) {
            return null;
        }
        String configJson = result.json;
        Gson jsonParser = gson;
        jsonParser.getClass();
        // The finished JSON is parsed back into a tree so it can be edited. Output from
        // buildSmartConfig always has an inbounds array and routing.rules, so the lookups below
        // find them.
        JsonObject root = (JsonObject) jsonParser.fromJson(configJson, TypeToken.get(JsonObject.class));

        JsonObject socksSettings = new JsonObject();
        socksSettings.addProperty("auth", "noauth");
        socksSettings.addProperty("udp", false);

        JsonObject socksInbound = new JsonObject();
        socksInbound.addProperty("listen", "127.0.0.1");
        socksInbound.addProperty("port", 2081);
        socksInbound.addProperty("protocol", "socks");
        socksInbound.addProperty("tag", "server-health-probe");
        socksInbound.add("settings", socksSettings);

        JsonArray inboundArray = root.getAsJsonArray("inbounds");
        inboundArray.add(socksInbound);

        JsonArray inboundTags = new JsonArray();
        inboundTags.add("server-health-probe");

        // This rule sends everything arriving on the probe inbound to smart-balancer-1.
        JsonObject firstInboundRule = new JsonObject();
        firstInboundRule.addProperty("type", "field");
        firstInboundRule.add("inboundTag", inboundTags);
        firstInboundRule.addProperty("balancerTag", "smart-balancer-1");

        JsonObject routing = root.getAsJsonObject("routing");
        // A new array is built so the probe rule comes before every existing rule, ahead of the
        // direct, block and AI rules that could otherwise catch probe traffic.
        JsonArray newRules = new JsonArray();
        newRules.add(firstInboundRule);

        JsonArray existingRules = routing.getAsJsonArray("rules");
        newRules.addAll(existingRules);

        routing.add("rules", newRules);

        return new BuiltConfig(result.serverCount, result.firstServer, jsonParser.toJson(root));
    }

    /**
     * Returns null when no server yields an outbound. Otherwise it returns the count of accepted
     * proxies, the first accepted server and the config JSON. The steps run in order: collect
     * proxy outbounds, collect optional AI outbounds, then build inbounds, outbounds, DNS,
     * balancers and routing rules.
     */
    public static BuiltConfig buildSmartConfig(
            List<ProxyConfig> servers, int socksPort, boolean enableDnsFiltering, boolean includeIpAiDomains) {
        ArrayList<JsonObject> proxyOutbounds = new ArrayList<>();
        HashSet<String> usedTags = new HashSet<>();
        ProxyConfig firstValid = null;
        // Starts as the tag of the placeholder blackhole outbound. The method returns early when
        // nothing is accepted, so this value is always replaced by the first accepted proxy's tag
        // before it is used.
        String firstTag = "smart-balancer-pending";

        for (ProxyConfig server : servers) {
            // Skips null servers, servers whose sizeBytes is not positive, and servers with
            // allowInsecure set to TRUE. A null allowInsecure is let through.
            if (server == null || server.sizeBytes <= 0L || Boolean.TRUE.equals(server.allowInsecure)) {
                continue;
            }

            // The tag comes from sizeBytes, so sizeBytes 4096 gives smart-1-proxy-4096. The tag is
            // claimed before parsing, so a later server with the same sizeBytes is skipped even if
            // the earlier link fails to parse. The smart-1-proxy- prefix is also the selector of
            // smart-balancer-1.
            String tag = "smart-1-proxy-" + server.sizeBytes;
            if (!usedTags.add(tag)) {
                continue;
            }

            JsonObject outbound = parseShareLink(server.link, tag);
            if (outbound == null) {
                continue;
            }

            proxyOutbounds.add(outbound);
            if (firstValid == null) {
                firstValid = server;
                firstTag = tag;
            }
        }

        if (firstValid == null) {
            Logger.error("No Garderio-compatible servers were found");
            return null;
        }

        // The AI setting is read only when the caller asks for it. smart_ip_ai_enable is read with
        // vod_enable as its default, and any failure while reading leaves AI routing off.
        boolean ipAiDomainsEnabled = false;
        if (includeIpAiDomains) {
            try {
                boolean vodEnabled = AppUtils.getBoolean2(AppHelpers.loginKey("vod_enable"), false);
                ipAiDomainsEnabled = AppUtils.getBoolean2(AppHelpers.loginKey("smart_ip_ai_enable"), vodEnabled);
            } catch (Throwable ignored) {}
        }

        MultiDispatcher session = null;
        if (ipAiDomainsEnabled) {
            // A session is created only for AI routing. Its delegate is read as the server catalog
            // in the branch below.
            session = App.createSession();
        }

        JsonArray aiOutbounds = new JsonArray();
        ValuePair aiHelper;

        // Later code reads payload as the AI outbound array and text as the default AI tag. Both
        // branches here leave the array empty and the tag null, which turns AI routing off further
        // down.
        if (!ipAiDomainsEnabled) {
            aiHelper = new ValuePair(10, aiOutbounds, null);
        } else if (session == null) {
            App.logVpnService("Garderio SMART IP AI disabled: API data is unavailable");
            aiHelper = new ValuePair(10, aiOutbounds, null);
        } else {
            ArrayList<ServerEndpoint> aiServers = ((ServerCatalog) session.delegate).servers;
            if (aiServers == null) {
                aiServers = new ArrayList<>();
            }

            // requested counts entries with a non-blank link, while the outbound array counts
            // those that parsed. Both numbers go into the log line.
            int requested = 0;
            String firstAiTag = null;
            for (ServerEndpoint server : aiServers) {
                if (server == null || isBlank(server.link)) {
                    continue;
                }
                requested++;

                // Numbers come from outbounds accepted so far, so a rejected link uses no number.
                // If the second of three links fails, the tags are ai-proxy-1 and ai-proxy-2.
                String tag = "ai-proxy-" + (aiOutbounds.size() + 1);
                JsonObject outbound = parseShareLink(server.link, tag);
                if (outbound == null) {
                    App.logVpnService("Garderio SMART IP AI outbound rejected: " + tag);
                    continue;
                }

                aiOutbounds.add(outbound);
                if (firstAiTag == null) {
                    firstAiTag = tag;
                }
            }

            App.logVpnService(new StringBuilder("Garderio SMART IP AI routing: requested=").append(requested).append(", accepted=")
                    .append(aiOutbounds.size())
                    .append(", mode=").append(aiOutbounds.size() > 0 ? "healthyconnection" : "disabled")
                    .toString());
            aiHelper = new ValuePair(10, aiOutbounds, firstAiTag);
        }

        JsonArray aiServerArray = (JsonArray) aiHelper.payload;
        JsonArray aiApiOutbounds = aiServerArray;
        String aiDefaultTag = (String) aiHelper.text;
        // AI outbounds, the ai-balancer and the AI domain rule are all gated on this one flag, so
        // a rule never points at a balancer that was left out. firstAiTag is set with the first
        // accepted outbound, so the two conditions hold together.
        boolean includeAiDomains = aiApiOutbounds.size() > 0 && !isBlank(aiDefaultTag);

        JsonObject root = new JsonObject();

        JsonObject socksSettings = new JsonObject();
        socksSettings.addProperty("auth", "noauth");
        // UDP stays on for the main inbound, unlike the probe inbound added by buildProbeConfig.
        socksSettings.addProperty("udp", true);

        JsonArray socksDestOverride = new JsonArray();
        socksDestOverride.add("http");
        socksDestOverride.add("tls");
        socksDestOverride.add("quic");

        // Sniffing reads HTTP, TLS and QUIC traffic so routing can act on the detected
        // destination.
        JsonObject sniffing = new JsonObject();
        sniffing.add("destOverride", socksDestOverride);
        sniffing.addProperty("enabled", true);
        sniffing.addProperty("metadataOnly", false);
        sniffing.addProperty("routeOnly", true);

        JsonObject socksInbound = new JsonObject();
        socksInbound.addProperty("listen", "127.0.0.1");
        socksInbound.addProperty("port", socksPort);
        socksInbound.addProperty("protocol", "socks");
        socksInbound.add("settings", socksSettings);
        socksInbound.add("sniffing", sniffing);
        socksInbound.addProperty("tag", "socks");

        JsonArray inbounds = new JsonArray();
        inbounds.add(socksInbound);
        root.add("inbounds", inbounds);

        JsonObject logSettings = new JsonObject();
        logSettings.addProperty("loglevel", "warning");
        root.add("log", logSettings);

        // Outbound order is: proxies, then AI outbounds when enabled, then direct, block, the
        // smart-balancer-pending blackhole and dns-out. Routing rules refer to these by tag.
        JsonArray outbounds = new JsonArray();
        for (int i = 0; i < proxyOutbounds.size(); i++) {
            outbounds.add((JsonElement) proxyOutbounds.get(i));
        }
        if (includeAiDomains) {
            for (int i = 0; i < aiApiOutbounds.size(); i++) {
                outbounds.add((JsonElement) aiApiOutbounds.get(i));
            }
        }

        JsonObject freedomSettings = new JsonObject();
        freedomSettings.addProperty("domainStrategy", "UseIPv4");
        freedomSettings.addProperty("interruptConnections", true);
        outbounds.add(wrapOutbound(freedomSettings, "freedom", "direct"));

        JsonObject blackholeResponse = new JsonObject();
        blackholeResponse.addProperty("type", "http");
        JsonObject blackholeSettings = new JsonObject();
        blackholeSettings.add("response", blackholeResponse);
        outbounds.add(wrapOutbound(blackholeSettings, "blackhole", "block"));

        // Placeholder blackhole with empty settings. Its tag matches the starting value of
        // firstTag.
        outbounds.add(wrapOutbound(new JsonObject(), "blackhole", "smart-balancer-pending"));

        JsonObject dnsOutbound = new JsonObject();
        dnsOutbound.addProperty("protocol", "dns");
        dnsOutbound.addProperty("tag", "dns-out");
        outbounds.add(dnsOutbound);

        root.add("outbounds", outbounds);

        // Each upstream gets the same shared race tag and the UseIP strategy. The TCP fallback is
        // appended last with its own tag. buildDnsRules matches both tags as inbound tags and
        // sends them through smart-balancer-1.
        JsonArray dnsServers = new JsonArray();
        String dnsServersToUse[] = {
                "https://8.8.8.8/dns-query#dns.google",
                "https://1.1.1.1/dns-query#cloudflare-dns.com",
                "https://77.88.8.8/dns-query#common.dot.dns.yandex.net",
                "udp://78.186.60.77:53",
                "udp://213.14.111.50:53",
                "udp://94.20.20.20:53",
                "udp://217.218.127.127:53"
        };

        for (String upstream : dnsServersToUse) {
            JsonObject dnsServer = new JsonObject();
            dnsServer.addProperty("address", upstream);
            dnsServer.addProperty("queryStrategy", "UseIP");
            dnsServer.addProperty("tag", "lanvonia-dns-race-v2");
            dnsServers.add(dnsServer);
        }

        JsonObject dnsFallback = new JsonObject();
        dnsFallback.addProperty("address", "tcp://1.1.1.1:53");
        dnsFallback.addProperty("queryStrategy", "UseIP");
        dnsFallback.addProperty("tag", "lanvonia-dns-fallback-v2");
        dnsServers.add(dnsFallback);

        JsonObject dnsConfig = new JsonObject();
        dnsConfig.addProperty("fallbackStrategy", "disabledIfAnyMatch");
        dnsConfig.add("servers", dnsServers);
        root.add("dns", dnsConfig);

        root.addProperty("remarks", "\uD83D\uDE80 SMART SERVER");

        // Zero when AI routing is off. The AI balancer is skipped then, so this value goes unused.
        int aiBalancerSize = includeAiDomains ? aiApiOutbounds.size() : 0;
        JsonArray balancers = new JsonArray();

        // The main balancer uses healthyroundrobin, which caps active_size at 35, and falls back
        // to the first accepted proxy.
        JsonObject balancer = buildBalancer(
                proxyOutbounds.size(), "smart-balancer-1", "healthyroundrobin", "smart-1-proxy-", firstTag);

        // Lists the proxy tags in the order the servers were accepted, which follows the input
        // list order.
        JsonArray selectedTags = new JsonArray();
        for (int i = 0; i < proxyOutbounds.size(); i++) {
            selectedTags.add(((JsonObject) proxyOutbounds.get(i)).getAsJsonObject().get("tag").getAsString());
        }

        // buildBalancer always creates strategy.settings, so this lookup always finds it.
        balancer.getAsJsonObject("strategy").getAsJsonObject("settings").add("initial_member_order", selectedTags);
        balancers.add(balancer);

        if (includeAiDomains) {
            balancers.add(buildBalancer(aiBalancerSize, "ai-balancer", "healthyconnection", "ai-proxy-", aiDefaultTag));
        }

        // Any failure while building the ad-block rule only drops that rule. A null result, also
        // returned when no category is enabled, is simply not added below.
        JsonObject adBlockRule = null;
        try {
            adBlockRule = buildAdBlockRule(TrackerCategory.defaultCategories());
        } catch (Throwable ignored) {}

        JsonArray dnsRoutingRules;
        // Filtering branch, in order: the two DNS rules, TCP port 853 to smart-balancer-1, the
        // optional ad-block rule, the optional AI domain rule, then all remaining TCP and UDP
        // traffic sent direct.
        if (enableDnsFiltering) {
            dnsRoutingRules = buildDnsRules();

            JsonObject tcpBlockRule = new JsonObject();
            tcpBlockRule.addProperty("network", "tcp");
            tcpBlockRule.addProperty("balancerTag", "smart-balancer-1");
            tcpBlockRule.addProperty("port", "853");
            tcpBlockRule.addProperty("type", "field");
            dnsRoutingRules.add(tcpBlockRule);

            if (adBlockRule != null) {
                dnsRoutingRules.add(adBlockRule);
            }
            if (includeAiDomains) {
                dnsRoutingRules.add(buildAiDomainRule());
            }

            JsonObject defaultRoute = new JsonObject();
            defaultRoute.addProperty("network", "tcp,udp");
            defaultRoute.addProperty("outboundTag", "direct");
            defaultRoute.addProperty("type", "field");
            dnsRoutingRules.add(defaultRoute);
        } else {
            dnsRoutingRules = new JsonArray();

            JsonObject blockQuicRule = new JsonObject();
            blockQuicRule.addProperty("network", "udp");
            blockQuicRule.addProperty("outboundTag", "block");
            blockQuicRule.addProperty("port", "443");
            blockQuicRule.addProperty("type", "field");
            dnsRoutingRules.add(blockQuicRule);

            if (adBlockRule != null) {
                dnsRoutingRules.add(adBlockRule);
            }
            if (includeAiDomains) {
                dnsRoutingRules.add(buildAiDomainRule());
            }

            // These lookup domains are listed before the direct rules, so they go through the
            // balancer even where a later direct rule would also match them.
            JsonArray ipCheckers = new JsonArray();
            ipCheckers.add("domain:api.ipify.org");
            ipCheckers.add("domain:ipify.org");
            ipCheckers.add("domain:ipinfo.io");
            ipCheckers.add("domain:ip-api.com");
            ipCheckers.add("domain:ipwho.is");
            ipCheckers.add("domain:ifconfig.me");
            ipCheckers.add("domain:icanhazip.com");
            ipCheckers.add("domain:ip.sb");

            JsonObject ipCheckerRule = new JsonObject();
            ipCheckerRule.addProperty("balancerTag", "smart-balancer-1");
            ipCheckerRule.add("domain", ipCheckers);
            ipCheckerRule.addProperty("type", "field");
            dnsRoutingRules.add(ipCheckerRule);

            dnsRoutingRules.add(geoipDirectRule("geoip:private"));
            dnsRoutingRules.add(geositeDirectRule("geosite:private"));
            dnsRoutingRules.add(geoipDirectRule("geoip:ir"));
            dnsRoutingRules.add(geositeDirectRule("geosite:category-ir"));

            JsonObject defaultSmartRoute = new JsonObject();
            defaultSmartRoute.addProperty("balancerTag", "smart-balancer-1");
            defaultSmartRoute.addProperty("network", "tcp,udp");
            defaultSmartRoute.addProperty("type", "field");
            dnsRoutingRules.add(defaultSmartRoute);
        }

        // The DNS rules are put in front only here. The filtering branch already started its list
        // with buildDnsRules, so each path has them once, at the start.
        if (!enableDnsFiltering) {
            JsonArray combinedRules = buildDnsRules();
            combinedRules.addAll(dnsRoutingRules);
            dnsRoutingRules = combinedRules;
        }

        JsonObject routing = new JsonObject();
        routing.add("balancers", balancers);
        routing.addProperty("domainStrategy", "AsIs");
        routing.add("rules", dnsRoutingRules);
        root.add("routing", routing);

        // serverCount counts accepted proxy outbounds only, not AI outbounds.
        return new BuiltConfig(proxyOutbounds.size(), firstValid, gson.toJson(root));
    }

    /**
     * Puts the value into a one-entry domain list of a rule sent to direct. buildSmartConfig uses
     * it with geosite: entries such as geosite:private.
     */
    public static JsonObject geositeDirectRule(String domain) {
        JsonArray domains = new JsonArray();
        domains.add(domain);

        JsonObject rule = new JsonObject();
        rule.add("domain", domains);
        rule.addProperty("outboundTag", "direct");
        rule.addProperty("type", "field");
        return rule;
    }

    public static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, so " " is treated like null everywhere this
        // check is used.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Tries the keys in order and returns the first non-blank value, untrimmed. With sni blank and
     * peer set to "a.example", the result is "a.example". Returns null when every key is missing
     * or blank, and the cast requires the map's values to be strings.
     */
    public static String firstNonBlank(LinkedHashMap params, String... keys) {
        for (String key : keys) {
            String value = (String) params.get(key);
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Accepts either a whole outbound, whose streamSettings object is used, or a stream object
     * without a streamSettings key, which is used directly. The two keys are set on an existing
     * sockopt object, keeping its other keys. A new sockopt is made when it is absent or not an
     * object.
     */
    public static void applySockopt(JsonObject stream) {
        JsonObject streamSettings = stream.has("streamSettings")
                ? stream.getAsJsonObject("streamSettings") : stream;
        if (streamSettings == null) {
            streamSettings = new JsonObject();
            stream.add("streamSettings", streamSettings);
        }

        boolean sockoptMutable = streamSettings.has("sockopt");
        if (sockoptMutable) {
            JsonElement existing = streamSettings.get("sockopt");
            existing.getClass();
            if (!(existing instanceof JsonObject)) {
                sockoptMutable = false;
            }
        }

        JsonObject sockopt = sockoptMutable ? streamSettings.getAsJsonObject("sockopt") : new JsonObject();
        sockopt.addProperty("domainStrategy", "UseIPv4");
        sockopt.addProperty("tcpNoDelay", true);
        streamSettings.add("sockopt", sockopt);
    }

    /**
     * Host and port go into a one-entry servers list. Credentials and tuning go into hy2Settings
     * inside the stream, whose network is set to hysteria2.
     */
    public static JsonObject parseHysteria2(Uri uri, String remarks) {
        if (!isValidHostPort(uri)) {
            return null;
        }

        LinkedHashMap<String, String> query = UrlUtils.parseQuery(uri.getEncodedQuery(), true);

        JsonObject address = new JsonObject();
        address.addProperty("address", uri.getHost());
        address.addProperty("port", uri.getPort());

        JsonArray servers = new JsonArray();
        servers.add(address);

        JsonObject settings = new JsonObject();
        settings.add("servers", servers);

        JsonObject hy2Settings = new JsonObject();

        String encodedUserInfo = uri.getEncodedUserInfo();
        String password = encodedUserInfo == null ? "" : Uri.decode(encodedUserInfo);
        // A blank password is left out instead of being written as an empty string.
        if (!isBlank(password)) {
            hy2Settings.addProperty("password", password);
        }
        hy2Settings.addProperty("use_udp_extension", true);

        JsonObject congestion = new JsonObject();
        // congestion_control is read before congestion, and with neither the type is bbr. A bbr
        // type, in any letter case, gets the standard profile unless bbr_profile or bbrProfile
        // gives another. Other types get no profile.
        String cc = firstNonBlank(query, "congestion_control", "congestion");
        if (isBlank(cc)) { cc = "bbr"; }
        congestion.addProperty("type", cc);
        if ("bbr".equalsIgnoreCase(cc)) {
            String bbrProfile = firstNonBlank(query, "bbr_profile", "bbrProfile");
            congestion.addProperty("bbrProfile", !isBlank(bbrProfile) ? bbrProfile : "standard");
        }
        // Bandwidth values are kept only as positive whole numbers: upmbps=50 adds up_mbps 50,
        // while upmbps=50.5 adds nothing.
        setLongIfNumeric(congestion, "up_mbps", query.get("upmbps"));
        setLongIfNumeric(congestion, "down_mbps", query.get("downmbps"));

        hy2Settings.add("congestion", congestion);

        // The obfs block is written only when obfs names a type. Its password comes from
        // obfs-password or obfs_password and is left out when both are blank.
        String obfsType = query.get("obfs");
        if (!isBlank(obfsType)) {
            JsonObject obfs = new JsonObject();
            obfs.addProperty("type", obfsType);
            String obfsPassword = firstNonBlank(query, "obfs-password", "obfs_password");
            if (!isBlank(obfsPassword)) {
                obfs.addProperty("password", obfsPassword);
            }
            hy2Settings.add("obfs", obfs);
        }

        // Dashes become colons, so mport=20000-30000 becomes 20000:30000. Every dash is replaced,
        // so a list with several ranges is converted as a whole.
        String serverPorts = firstNonBlank(query, "mport", "ports");
        if (!isBlank(serverPorts)) {
            hy2Settings.addProperty("hopPorts", serverPorts.replace('-', ':'));
        }

        // hop_interval is read before hop_intervals, and only a positive whole number is kept.
        setLongIfNumeric(hy2Settings, "hopInterval", firstNonBlank(query, "hop_interval", "hop_intervals"));

        // The TLS stream is built first and then given the hysteria2 network and settings, so TLS
        // and hysteria2 options share one streamSettings object.
        JsonObject stream = buildTlsStream(query, uri.getHost());
        stream.addProperty("network", "hysteria2");
        stream.add("hy2Settings", hy2Settings);
        applySockopt(stream);

        JsonObject outbound = wrapOutbound(settings, "hysteria2", remarks);
        outbound.add("streamSettings", stream);
        return outbound;
    }

    /**
     * Same shape as geositeDirectRule, but the value goes into the ip list, for example
     * geoip:private.
     */
    public static JsonObject geoipDirectRule(String ip) {
        JsonArray ips = new JsonArray();
        ips.add(ip);

        JsonObject rule = new JsonObject();
        rule.add("ip", ips);
        rule.addProperty("outboundTag", "direct");
        rule.addProperty("type", "field");
        return rule;
    }

    /**
     * Returns true for anything not using REALITY security, including outbounds without a
     * streamSettings object. For REALITY, the realitySettings object must exist and end up with a
     * non-blank publicKey. The check edits realitySettings in place, so the caller's object
     * changes.
     */
    public static boolean validateReality(JsonObject root) {
        boolean hasStreamSettings = root.has("streamSettings");
        if (hasStreamSettings) {
            JsonElement streamElement = root.get("streamSettings");
            streamElement.getClass();
            hasStreamSettings = streamElement instanceof JsonObject;
        }

        if (hasStreamSettings) {
            JsonObject streamSettings = root.getAsJsonObject("streamSettings");
            String security = getStringMember(streamSettings, "security");

            // The security value is compared ignoring letter case, and a non-string or missing
            // value skips the REALITY checks.
            if ("reality".equalsIgnoreCase(security)) {
                boolean hasRealitySettings = streamSettings.has("realitySettings");
                if (hasRealitySettings) {
                    JsonElement realityElement = streamSettings.get("realitySettings");
                    realityElement.getClass();
                    hasRealitySettings = realityElement instanceof JsonObject;
                }

                if (!hasRealitySettings) {
                    return false;
                }

                JsonObject realitySettings = streamSettings.getAsJsonObject("realitySettings");
                String publicKey = getStringMember(realitySettings, "publicKey");

                // Older links carry the public key under "password"
                if (isBlank(publicKey)) {
                    publicKey = getStringMember(realitySettings, "password");
                    if (!isBlank(publicKey)) {
                        realitySettings.addProperty("publicKey", publicKey);
                    }
                }

                // password is removed whenever realitySettings exists, even when publicKey was
                // already set, so the two never remain side by side.
                realitySettings.remove("password");
                return !isBlank(publicKey);
            }
        }

        return true;
    }

    /**
     * Returns null for blank input, a URI without a scheme, an unknown scheme or any thrown error,
     * so callers need only a null check. Schemes are compared in lower case, so VLESS and vless go
     * the same way.
     */
    public static JsonObject parseShareLink(String shareLink, String remarks) {
        try {
            if (isBlank(shareLink)) {
                return null;
            }

            String nonLinkPart = UrlUtils.decodeUrlIfNoScheme(shareLink);
            int anchorIndex = nonLinkPart.indexOf('#');
            // Everything from the first # on is cut off before parsing. The remarks argument
            // becomes the tag instead.
            String hyphenPart = anchorIndex < 0 ? nonLinkPart : nonLinkPart.substring(0, anchorIndex);
            Uri uri = Uri.parse(hyphenPart);

            String scheme = uri.getScheme();
            if (scheme == null) {
                return null;
            }

            switch (scheme.toLowerCase(Locale.US)) {
                case "vless":
                case "vmess":
                case "trojan":
                case "ss":
                case "shadowsocks":
                    // The text is passed through decodeUrlIfNoScheme again and cut at a # found
                    // after position 0. Its text and parsed Uri are stored on the pair before
                    // build runs. An exception here is swallowed, and a null from build rejects
                    // the link.
                    ValuePair aiResult = new ValuePair(26, false);
                    try {
                        String decodedUrl = UrlUtils.decodeUrlIfNoScheme(nonLinkPart);
                        if (decodedUrl.indexOf('#') > 0) {
                            decodedUrl = decodedUrl.substring(0, decodedUrl.indexOf('#'));
                        }
                        aiResult.text = decodedUrl;
                        aiResult.payload = Uri.parse(decodedUrl);
                    } catch (Exception ignored) {}

                    ProxyBean proxy = aiResult.build();
                    if (proxy != null) {
                        proxy.tag = remarks;

                        // Serialize the bean into a JSON tree
                        Class proxyClass = proxy.getClass();
                        // Passing the runtime class keeps fields declared in ProxyBean subclasses
                        // in the tree.
                        JsonElement tree = gson.toJsonTree(proxy, proxyClass);

                        JsonObject jsonObject = tree.getAsJsonObject();
                        // Stream settings are normalized before the REALITY check, and sockopt is
                        // added only to outbounds that pass it. A failing outbound gives null.
                        StreamSettingsNormalizer.normalizeStreamSettings(jsonObject.getAsJsonObject("streamSettings"));
                        if (validateReality(jsonObject)) {
                            applySockopt(jsonObject);
                            return jsonObject;
                        }
                    }
                    return null;

                case "anytls":
                    return parseAnyTls(uri, remarks);
                case "hysteria2":
                case "hy2":
                    return parseHysteria2(uri, remarks);
                case "ssh":
                    return parseSsh(uri, remarks);
                case "tuic":
                    return parseTuic(uri, remarks);
                default:
                    return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each enabled, non-null category with id 1 to 8 adds one entry to a single rule sent to
     * block, and duplicate ids add duplicate entries. Id 0 adds nothing, and any other id throws,
     * which ends the whole rule. buildSmartConfig catches that and goes without ad blocking.
     * Returns null when no entry was added.
     */
    public static JsonObject buildAdBlockRule(ArrayList<TrackerCategory> categories) {
        JsonArray domains = new JsonArray();
        Iterator<TrackerCategory> iterator = categories.iterator();

        while (iterator.hasNext()) {
            TrackerCategory category = iterator.next();
            if (category != null && category.enabled) {
                String domain = null;

                if (category.id != 0) {
                    switch (category.id) {
                        case 1:
                            domain = "geosite:google@ads";
                            break;
                        case 2:
                            domain = "ext:security.dat:category-ads-all";
                            break;
                        case 3:
                            domain = "ext:blocklist.dat:nsfw";
                            break;
                        case 4:
                            domain = "geosite:category-social-media-!cn";
                            break;
                        case 5:
                            domain = "geosite:category-cryptocurrency";
                            break;
                        case 6:
                            domain = "ext:blocklist.dat:gambling";
                            break;
                        case 7:
                            domain = "ext:security.dat:phishing";
                            break;
                        case 8:
                            domain = "ext:security.dat:malware";
                            break;
                        default:
                            throw null;
                    }
                }

                if (!isBlank(domain)) {
                    domains.add(domain);
                }
            }
        }

        if (domains.size() == 0) {
            return null;
        }

        JsonObject rule = new JsonObject();
        rule.add("domain", domains);
        rule.addProperty("outboundTag", "block");
        rule.addProperty("type", "field");
        return rule;
    }

    public static boolean isValidHostPort(Uri uri) {
        // Android's Uri.getPort returns -1 when no port is given, so links without an explicit
        // port are rejected, as are missing or empty hosts.
        return uri.getHost() != null && !uri.getHost().isEmpty() && uri.getPort() > 0;
    }

    /**
     * The user comes from the u query parameter, or root when it is blank. The decoded user-info
     * becomes the password, an empty string when absent. No stream settings or sockopt are
     * attached.
     */
    public static JsonObject parseSsh(Uri uri, String remarks) {
        if (!isValidHostPort(uri)) {
            return null;
        }

        LinkedHashMap query = UrlUtils.parseQuery(uri.getEncodedQuery(), true);

        JsonObject settings = new JsonObject();
        settings.addProperty("address", uri.getHost());
        settings.addProperty("port", uri.getPort());
        settings.addProperty("user", isBlank((String) query.get("u")) ? "root" : (String) query.get("u"));
        String encodedUserInfo = uri.getEncodedUserInfo();
        settings.addProperty("password", encodedUserInfo == null ? "" : Uri.decode(encodedUserInfo));
        settings.addProperty("domainStrategy", "UseIPv4");

        return wrapOutbound(settings, "ssh", remarks);
    }

    /**
     * Returns text only for JSON primitives. Missing keys, JSON null, objects and arrays give
     * null, and numbers or booleans come back in text form, so true becomes "true".
     */
    public static String getStringMember(JsonObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return null;
        }

        JsonElement element = jsonObject.get(key);
        element.getClass();
        if (!(element instanceof JsonNull) && jsonObject.get(key) instanceof JsonPrimitive) {
            return jsonObject.get(key).getAsString();
        }
        return null;
    }

    /**
     * The server name comes from sni, then peer, then the URI host. A truthy disable_sni leaves
     * serverName out entirely. tlsSettings is always present, even when it ends up empty.
     */
    public static JsonObject buildTlsStream(LinkedHashMap params, String uriHost) {
        JsonObject stream = new JsonObject();
        stream.addProperty("security", "tls");

        JsonObject tlsSettings = new JsonObject();
        String serverName = firstNonBlank(params, "sni", "peer");

        if (isBlank(serverName) && !isTrue((String) params.get("disable_sni"))) {
            serverName = uriHost;
        }

        if (!isBlank(serverName) && !isTrue((String) params.get("disable_sni"))) {
            tlsSettings.addProperty("serverName", serverName);
        }

        String alpn = (String) params.get("alpn");
        if (!isBlank(alpn)) {
            JsonArray alpnArray = new JsonArray();
            // Pieces are trimmed and empty ones dropped, so "h3, ,h2" gives h3 and h2. If nothing
            // remains, the alpn key is left out.
            for (String value : alpn.split(",")) {
                if (!value.trim().isEmpty()) {
                    alpnArray.add(value.trim());
                }
            }
            if (alpnArray.size() > 0) {
                tlsSettings.add("alpn", alpnArray);
            }
        }

        stream.add("tlsSettings", tlsSettings);
        return stream;
    }

    public static boolean isTrue(String value) {
        // Only "1" and "true" in any case count as true. Null, "yes" and "on" are false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static JsonObject parseTuic(Uri uri, String remarks) {
        if (!isValidHostPort(uri)) {
            return null;
        }

        LinkedHashMap query = UrlUtils.parseQuery(uri.getEncodedQuery(), true);
        String encodedUserInfo = uri.getEncodedUserInfo();
        // The decoded user-info is split at the first colon only, so "id:pw:x" gives uuid id and
        // password "pw:x". Empty user-info gives a single blank part, which rejects the link.
        String[] credentials = (encodedUserInfo == null ? "" : Uri.decode(encodedUserInfo)).split(":", 2);
        if (credentials.length == 0 || isBlank(credentials[0])) {
            return null;
        }

        JsonObject settings = new JsonObject();
        settings.addProperty("address", uri.getHost());
        settings.addProperty("port", uri.getPort());
        settings.addProperty("uuid", credentials[0]);

        // A missing or blank password is left out rather than written empty.
        if (credentials.length == 2 && !isBlank(credentials[1])) {
            settings.addProperty("password", credentials[1]);
        }

        String congestionControl = (String) query.get("congestion_control");
        // congestionControl falls back to bbr and udpRelayMode to native when the query leaves
        // them blank.
        settings.addProperty("congestionControl", isBlank(congestionControl) ? "bbr" : congestionControl);

        String udpRelayMode = (String) query.get("udp_relay_mode");
        settings.addProperty("udpRelayMode", isBlank(udpRelayMode) ? "native" : udpRelayMode);

        // Zero-RTT is written only when the first non-blank of the three keys is truthy. Otherwise
        // the key is absent rather than false.
        if (isTrue(firstNonBlank(query, "zero_rtt_handshake", "zero-rtt", "0rtt"))) {
            settings.addProperty("zeroRTTHandshake", true);
        }

        JsonObject outbound = wrapOutbound(settings, "tuic", remarks);
        JsonObject stream = buildTlsStream(query, uri.getHost());
        applySockopt(stream);
        outbound.add("streamSettings", stream);
        return outbound;
    }

    public static JsonArray buildDnsRules() {
        JsonArray dnsRules = new JsonArray();

        JsonArray ourTags = new JsonArray();
        ourTags.add("lanvonia-dns-race-v2");
        ourTags.add("lanvonia-dns-fallback-v2");

        JsonObject routeCallback = new JsonObject();
        routeCallback.add("inboundTag", ourTags);
        routeCallback.addProperty("balancerTag", "smart-balancer-1");
        routeCallback.addProperty("type", "field");
        dnsRules.add(routeCallback);

        JsonObject fakeDnsRule = new JsonObject();
        JsonArray fakeIps = new JsonArray();
        fakeIps.add("172.19.0.2");
        fakeDnsRule.add("ip", fakeIps);
        fakeDnsRule.addProperty("network", "tcp,udp");
        fakeDnsRule.addProperty("outboundTag", "dns-out");
        fakeDnsRule.addProperty("port", "53");
        fakeDnsRule.addProperty("type", "field");
        dnsRules.add(fakeDnsRule);

        return dnsRules;
    }

    public static JsonObject buildBalancer(
            int serverCount, String tag, String strategyType, String selectorPrefix, String fallbackTag) {
        // active_size is capped at 35 for healthyroundrobin and at 8 for any other strategy.
        // expected is capped at 3, and both are at least 1. So 50 servers give 35 and 3, two
        // servers give 2 and 2, and zero servers give 1 and 1.
        int activeCap = "healthyroundrobin".equals(strategyType) ? 35 : 8;

        JsonObject strategySettings = new JsonObject();
        strategySettings.addProperty("url", "https://connectivitycheck.gstatic.com/generate_204");
        strategySettings.addProperty("interval", "900s");
        strategySettings.addProperty("bench_interval", "900s");
        strategySettings.addProperty("watch_interval", "300s");
        strategySettings.addProperty("active_size", Math.max(1, Math.min(activeCap, serverCount)));
        strategySettings.addProperty("expected", Math.max(1, Math.min(3, serverCount)));
        strategySettings.addProperty("sampling", 3);
        strategySettings.addProperty("tolerance", 300);
        strategySettings.addProperty("fail_tolerance", 0.2);
        strategySettings.addProperty("timeout", "5s");
        strategySettings.addProperty("concurrency", 4);
        strategySettings.addProperty("dial_retries", 2);

        JsonObject strategy = new JsonObject();
        strategy.addProperty("type", strategyType);
        strategy.add("settings", strategySettings);

        // The selector holds only the tag prefix, which every outbound tag built for this balancer
        // starts with. fallbackTag names one specific outbound.
        JsonArray selector = new JsonArray();
        selector.add(selectorPrefix);

        JsonObject balancer = new JsonObject();
        balancer.addProperty("tag", tag);
        balancer.addProperty("fallbackTag", fallbackTag);
        balancer.add("selector", selector);
        balancer.add("strategy", strategy);
        return balancer;
    }

    static {
        // Runs once when the class loads, before any static method here can use gson.
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        gson = builder.create();
    }
}
