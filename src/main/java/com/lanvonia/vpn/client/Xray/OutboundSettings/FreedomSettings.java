/*
 * Settings block written to JSON by Gson under the SerializedName keys. It holds a domain strategy
 * that defaults to UseIP and an optional fragment block whose packets, length and interval stay as
 * strings.
 */
package com.lanvonia.vpn.client.Xray.OutboundSettings;

import com.google.gson.annotations.SerializedName;

public class FreedomSettings extends OutboundSettings {

    public FreedomSettings() {
    }

    @SerializedName("domainStrategy")
    public String domainStrategy = "UseIP";

    public static class FragmentSettings {
        public FragmentSettings() {

        }

        @SerializedName("packets")
        public String packets;

        @SerializedName("length")
        public String length;

        @SerializedName("interval")
        public String interval;
    }

    @SerializedName("fragment")
    public FragmentSettings fragment;
}
