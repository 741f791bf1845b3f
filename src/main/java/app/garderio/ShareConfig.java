package app.garderio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The config of the LAN share proxy: one inbound on port 8080 of every interface that takes both
 * SOCKS and HTTP proxy clients (Xray's socks inbound answers both), the address and port the share
 * screen shows, with all traffic leaving through the device's connection, which is the VPN while
 * it is connected.
 */
public abstract class ShareConfig {

    public static String get() {
        JsonObject settings = new JsonObject();
        settings.addProperty("auth", "noauth");
        settings.addProperty("udp", false);
        JsonObject inbound = new JsonObject();
        inbound.addProperty("listen", "0.0.0.0");
        inbound.addProperty("port", 8080);
        inbound.addProperty("protocol", "socks");
        inbound.add("settings", settings);
        inbound.addProperty("tag", "share-in");
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);

        JsonObject freedom = new JsonObject();
        freedom.addProperty("domainStrategy", "UseIPv4");
        JsonArray outbounds = new JsonArray();
        outbounds.add(ConfigBuilder.wrapOutbound(freedom, "freedom", "direct"));

        JsonObject log = new JsonObject();
        log.addProperty("loglevel", "warning");
        JsonObject root = new JsonObject();
        root.add("log", log);
        root.add("inbounds", inbounds);
        root.add("outbounds", outbounds);
        return ConfigBuilder.gson.toJson(root);
    }
}
