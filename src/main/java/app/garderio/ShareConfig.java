/*
 * Builds a fixed JSON config with no inputs, so every call returns the same text. It has one socks
 * inbound and a single socks outbound tagged "vpn". There is no routing section, so all inbound
 * traffic takes that one outbound.
 */
package app.garderio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The config of the LAN share proxy: one inbound on port 8080 of every interface that takes both
 * SOCKS and HTTP proxy clients (Xray's socks inbound answers both), the address and port the share
 * screen shows. ProxyService runs in this app's process, which the tunnel leaves out, so all
 * traffic goes to the VPN core's SOCKS inbound (127.0.0.1:2080).
 */
public abstract class ShareConfig {

    public static String get() {
        JsonObject settings = new JsonObject();
        settings.addProperty("auth", "noauth");
        // UDP is off, so clients get TCP proxying only.
        settings.addProperty("udp", false);
        JsonObject inbound = new JsonObject();
        inbound.addProperty("listen", "0.0.0.0");
        inbound.addProperty("port", 8080);
        inbound.addProperty("protocol", "socks");
        inbound.add("settings", settings);
        inbound.addProperty("tag", "share-in");
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);

        JsonObject vpn = new JsonObject();
        vpn.addProperty("address", "127.0.0.1");
        vpn.addProperty("port", 2080);
        JsonArray servers = new JsonArray();
        servers.add(vpn);
        JsonObject socks = new JsonObject();
        socks.add("servers", servers);
        JsonArray outbounds = new JsonArray();
        // The only outbound, so Xray sends every connection to it without any routing rules.
        outbounds.add(ConfigBuilder.wrapOutbound(socks, "socks", "vpn"));

        JsonObject log = new JsonObject();
        log.addProperty("loglevel", "warning");
        JsonObject root = new JsonObject();
        root.add("log", log);
        root.add("inbounds", inbounds);
        root.add("outbounds", outbounds);
        return ConfigBuilder.gson.toJson(root);
    }
}
