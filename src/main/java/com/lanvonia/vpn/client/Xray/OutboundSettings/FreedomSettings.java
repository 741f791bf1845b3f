package com.lanvonia.vpn.client.Xray.OutboundSettings;

/**
 * domainStrategy defaults to UseIP; fragment stays null unless assigned, and its values are kept
 * as strings.
 */
public class FreedomSettings extends OutboundSettings {

    public FreedomSettings() {
    }

    @l9.b_2("domainStrategy")
    public String domainStrategy = "UseIP";

    public static class FragmentSettings {
        public FragmentSettings() {

        }

        @l9.b_2("packets")
        public String packets;

        @l9.b_2("length")
        public String length;

        @l9.b_2("interval")
        public String interval;
    }

    @l9.b_2("fragment")
    public FragmentSettings fragment;
}
