/*
 * Marks the stream network as httpupgrade and stores the path and host under the
 * httpupgradeSettings key, passing both through unchanged, null included.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

public class HttpUpgradeStream extends StreamSettings {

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

        @SerializedName("path")
        public String path;

        @SerializedName("host")
        public String host;
    }

    /**
     * The JSON key is all lowercase httpupgradeSettings, which differs from the camel-case field
     * name.
     */
    @SerializedName("httpupgradeSettings")
    public HttpUpgradeSettings httpUpgradeSettings;
}
