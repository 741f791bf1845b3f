package com.lanvonia.vpn.client.Xray.Streams;

public class WsStream extends StreamSettings {

    public WsStream(String path, String host) {
        this.network = "ws";
        WsSettings wsSetting = new WsSettings();
        wsSetting.path = path;

        // path is stored as given, but host is trimmed, and a null or blank host omits the headers
        // object instead of sending an empty Host.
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

        @l9.b_2("path")
        public String path;

        @l9.b_2("headers")
        public WsHeaders headers;
    }

    public static class WsHeaders {
        public WsHeaders() {

        }

        @l9.b_2("Host")
        public String host;
    }

    @l9.b_2("wsSettings")
    public WsSettings wsSettings;
}
