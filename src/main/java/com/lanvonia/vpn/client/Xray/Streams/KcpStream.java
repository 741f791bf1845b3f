/*
 * Marks the stream network as kcp and fills kcpSettings with fixed tuning values. Only the header
 * type and seed come from the caller. The constructor first passes the header type to
 * App.logKillSwitch, then builds the settings and header objects and attaches them.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

import com.lanvonia.vpn.client.App;

public class KcpStream extends StreamSettings {

    public KcpStream(String type, String seed) {
        App.logKillSwitch("xray KcpSettings header: " + type);

        this.network = "kcp";
        KcpSettings kcpSetting = new KcpSettings();
        // The mtu, tti, capacity, congestion and buffer values are constants and do not depend on
        // the constructor arguments. Changing them here changes every KCP stream.
        kcpSetting.mtu = 1350;
        kcpSetting.tti = 50;
        kcpSetting.uplinkCapacity = 12;
        kcpSetting.downlinkCapacity = 100;
        kcpSetting.congestion = false;
        kcpSetting.readBufferSize = 1;
        kcpSetting.writeBufferSize = 1;

        KcpHeader kcpHeader = new KcpHeader();
        // The type is stored as given, null included; no default header type is applied.
        kcpHeader.type = type;
        kcpSetting.header = kcpHeader;
        // The seed is passed through unchanged and may be null.
        kcpSetting.seed = seed;

        this.kcpSettings = kcpSetting;
    }

    public static class KcpSettings {
        public KcpSettings() {

        }

        @SerializedName("mtu")
        public int mtu;

        @SerializedName("tti")
        public int tti;

        @SerializedName("uplinkCapacity")
        public int uplinkCapacity;
        @SerializedName("downlinkCapacity")
        public int downlinkCapacity;
        @SerializedName("congestion")
        public boolean congestion;
        @SerializedName("readBufferSize")
        public int readBufferSize;
        @SerializedName("writeBufferSize")
        public int writeBufferSize;
        @SerializedName("header")
        public KcpHeader header;
        @SerializedName("seed")
        public String seed;
    }

    public static class KcpHeader {
        public KcpHeader() {

        }

        @SerializedName("type")
        public String type;
    }

    @SerializedName("kcpSettings")
    public KcpSettings kcpSettings;
}
