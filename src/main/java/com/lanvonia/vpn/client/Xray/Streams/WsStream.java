/*
 * Marks the stream network as ws and stores the path unchanged. A Host header object is attached
 * only when the host has visible text.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

public class WsStream extends StreamSettings {

    public WsStream(String path, String host) {
        this.network = "ws";
        WsSettings wsSetting = new WsSettings();
        wsSetting.path = path;

        // A null or blank host leaves headers null. Otherwise the host is trimmed, so " example "
        // is stored as "example".
        if (host != null && !host.trim().isEmpty()) {
            String trimmedHost = host.trim();
            WsHeaders headers = new WsHeaders();
            headers.host = trimmedHost;
            wsSetting.headers = headers;
        }

        this.wsSettings = wsSetting;
    }

    public static class WsSettings {
        public WsSettings() {

        }

        @SerializedName("path")
        public String path;

        @SerializedName("headers")
        public WsHeaders headers;
    }

    public static class WsHeaders {
        public WsHeaders() {

        }

        /**
         * Serialized with a capital H, as Host.
         */
        @SerializedName("Host")
        public String host;
    }

    @SerializedName("wsSettings")
    public WsSettings wsSettings;
}
