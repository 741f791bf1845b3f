package com.lanvonia.vpn.client.Xray.Streams;

public class HttpUpgradeStream extends StreamSettings {

    /**
     * path and host are stored as given, without the trimming or blank check that WsStream applies
     * to host.
     */
    public HttpUpgradeStream(String path, String host) {
        this.network = "httpupgrade";
        HttpUpgradeSettings upgradeSettings = new HttpUpgradeSettings();

        upgradeSettings.path = path;
        upgradeSettings.host = host;

        this.httpUpgradeSettings = upgradeSettings;
    }

    public static class HttpUpgradeSettings {
        public HttpUpgradeSettings() {

        }

        @l9.b_2("path")
        public String path;

        @l9.b_2("host")
        public String host;
    }

    @l9.b_2("httpupgradeSettings")
    public HttpUpgradeSettings httpUpgradeSettings;
}
