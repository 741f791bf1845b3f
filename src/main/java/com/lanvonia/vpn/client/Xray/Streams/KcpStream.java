package com.lanvonia.vpn.client.Xray.Streams;

import com.lanvonia.vpn.client.App;

public class KcpStream extends StreamSettings {

    /**
     * Only the header type and seed vary; MTU, TTI, capacities, congestion and buffer sizes are
     * the same fixed values for every KCP stream.
     */
    public KcpStream(String type, String seed) {
        // The header type is logged before any settings are built.
        App.logKillSwitch("xray KcpSettings header: " + type);

        this.network = "kcp";
        KcpSettings kcpSetting = new KcpSettings();
        kcpSetting.mtu = 1350;
        kcpSetting.tti = 50;
        kcpSetting.uplinkCapacity = 12;
        kcpSetting.downlinkCapacity = 100;
        kcpSetting.congestion = false;
        kcpSetting.readBufferSize = 1;
        kcpSetting.writeBufferSize = 1;

        KcpHeader kcpHeader = new KcpHeader();
        kcpHeader.type = type;
        kcpSetting.header = kcpHeader;
        kcpSetting.seed = seed;

        this.kcpSettings = kcpSetting;
    }

    public static class KcpSettings {
        public KcpSettings() {

        }

        @l9.b_2("mtu")
        public int mtu;

        @l9.b_2("tti")
        public int tti;

        @l9.b_2("uplinkCapacity")
        public int uplinkCapacity;
        @l9.b_2("downlinkCapacity")
        public int downlinkCapacity;
        @l9.b_2("congestion")
        public boolean congestion;
        @l9.b_2("readBufferSize")
        public int readBufferSize;
        @l9.b_2("writeBufferSize")
        public int writeBufferSize;
        @l9.b_2("header")
        public KcpHeader header;
        @l9.b_2("seed")
        public String seed;
    }

    public static class KcpHeader {
        public KcpHeader() {

        }

        @l9.b_2("type")
        public String type;
    }

    @l9.b_2("kcpSettings")
    public KcpSettings kcpSettings;
}
