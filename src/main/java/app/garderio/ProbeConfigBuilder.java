/*
 * Builds the JSON config for one scan probe and returns it inside a BuiltConfig. A SOCKS inbound
 * listens on loopback at the given port. The outbound comes from the server's share link, or from
 * its decoded WireGuard link when the share-link parser gives nothing. A single routing rule sends
 * the inbound's traffic to that outbound.
 */
package app.garderio;

import app.config.ProxyConfig;
import app.config.WireGuardConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import common.ValueHolder;

import wireguard.CidrAddress;
import wireguard.WireGuardSettings;

/**
 * The config one scan probe starts the core with: a SOCKS inbound on 127.0.0.1:port whose traffic
 * all goes to the server's outbound. A link that gives no outbound leaves json null, so the core
 * does not start and the probe counts as failed.
 */
public abstract class ProbeConfigBuilder {

    public static BuiltConfig build(ProxyConfig server, int port) {
        // The share-link parser is tried first. Only when it gives nothing and the decoded link is
        // a WireGuard URL is the WireGuard builder tried.
        JsonObject outbound = ConfigBuilder.parseShareLink(server.link, "probe-proxy");
        if (outbound == null && WireGuardSettings.isWireGuardUrl(server.decodeLink())) {
            outbound = wireGuardOutbound(server.decodeLink(), "probe-proxy");
        }
        if (outbound == null) return new BuiltConfig(0, server, null);

        JsonObject socksSettings = new JsonObject();
        socksSettings.addProperty("auth", "noauth");
        // UDP is off, so the probe inbound offers TCP only.
        socksSettings.addProperty("udp", false);
        JsonObject inbound = new JsonObject();
        // Bound to loopback only, so nothing outside the device can reach the probe port.
        inbound.addProperty("listen", "127.0.0.1");
        inbound.addProperty("port", port);
        inbound.addProperty("protocol", "socks");
        inbound.add("settings", socksSettings);
        inbound.addProperty("tag", "probe-in");
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);

        JsonArray outbounds = new JsonArray();
        outbounds.add(outbound);
        // Listed after the proxy, so the proxy stays the first outbound, which Xray uses for
        // traffic no rule matches.
        outbounds.add(ConfigBuilder.wrapOutbound(new JsonObject(), "freedom", "direct"));

        JsonArray inboundTags = new JsonArray();
        inboundTags.add("probe-in");
        JsonObject rule = new JsonObject();
        rule.add("inboundTag", inboundTags);
        rule.addProperty("outboundTag", "probe-proxy");
        rule.addProperty("type", "field");
        JsonArray rules = new JsonArray();
        rules.add(rule);
        JsonObject routing = new JsonObject();
        // AsIs routes on the destination as given, without resolving domains first.
        routing.addProperty("domainStrategy", "AsIs");
        routing.add("rules", rules);

        JsonObject log = new JsonObject();
        log.addProperty("loglevel", "warning");
        JsonObject root = new JsonObject();
        root.add("log", log);
        root.add("inbounds", inbounds);
        root.add("outbounds", outbounds);
        root.add("routing", routing);
        // serverCount is 1 here because the config carries exactly one server outbound.
        return new BuiltConfig(1, server, ConfigBuilder.gson.toJson(root));
    }

    /** Xray's wireguard outbound for a wireguard:// link; null when the link is not usable. */
    public static JsonObject wireGuardOutbound(String link, String tag) {
        ValueHolder parsed;
        try {
            // A link that makes the parser throw a RuntimeException is treated the same as one it
            // returns null for.
            parsed = WireGuardSettings.parseUrl(link, "WireGuard link");
        } catch (RuntimeException invalid) {
            return null;
        }
        if (parsed == null) return null;
        // The parse result holds the config in first and the interface address in third.
        WireGuardConfig config = (WireGuardConfig) parsed.first;
        CidrAddress address = (CidrAddress) parsed.third;
        String host = config.server.trim();
        // A bare IPv6 host is bracketed so that the port can follow. For example, "2001:db8::1"
        // with port 51820 becomes "[2001:db8::1]:51820", while an IPv4 host or a host already in
        // brackets is left as it is.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";

        JsonObject peer = new JsonObject();
        peer.addProperty("endpoint", host + ":" + config.serverPort);
        peer.addProperty("publicKey", config.peerPublicKey);
        // A missing or blank pre-shared key is left out of the peer instead of being written
        // empty.
        if (config.preSharedKey != null && !config.preSharedKey.trim().isEmpty()) {
            peer.addProperty("preSharedKey", config.preSharedKey.trim());
        }
        JsonArray peers = new JsonArray();
        peers.add(peer);
        JsonArray addresses = new JsonArray();
        addresses.add(address.address + "/" + address.prefixLength);
        JsonObject settings = new JsonObject();
        settings.addProperty("secretKey", config.privateKey);
        settings.add("address", addresses);
        settings.add("peers", peers);
        // The stored MTU is passed through WireGuardSettings.resolveMtu before it is written.
        settings.addProperty("mtu", WireGuardSettings.resolveMtu(config.mtu));
        return ConfigBuilder.wrapOutbound(settings, "wireguard", tag);
    }
}
