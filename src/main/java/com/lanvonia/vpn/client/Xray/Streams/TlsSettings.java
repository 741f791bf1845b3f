/*
 * TLS options serialized by Gson, with serverName set at construction. setAlpn turns a
 * comma-separated string into a list of trimmed, non-empty entries. setPinnedPeerCertSha256
 * normalizes and dedups comma-separated hashes and turns on allowInsecure when at least one pin
 * remains.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

public class TlsSettings {

    public TlsSettings(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Example: " h2, ,http/1.1" gives ["h2","http/1.1"]. If the input is blank, or no entries
     * remain, the previous alpn value is left in place.
     */
    public final void setAlpn(String alpnSettings) {
        java.util.ArrayList<String> alpnList = new java.util.ArrayList<>();
        if (alpnSettings == null || alpnSettings.trim().isEmpty()) {
            return;
        }

        String[] parts = alpnSettings.split(",");
        for (String part : parts) {
            if (part == null) {
                continue;
            }

            String alpnValue = part.trim();
            if (!alpnValue.isEmpty()) {
                alpnList.add(alpnValue);
            }
        }

        if (!alpnList.isEmpty()) {
            this.alpn = alpnList;
        }
    }

    public final void setPinnedPeerCertSha256(String pinnedPeerCertSha256Settings) {
        // Cleared first, so a blank or empty input always removes earlier pins, unlike setAlpn.
        this.pinnedPeerCertSha256 = null;

        if (pinnedPeerCertSha256Settings == null || pinnedPeerCertSha256Settings.trim().isEmpty()) {
            return;
        }

        java.util.LinkedHashSet<String> pinnedList = new java.util.LinkedHashSet<>();
        for (String part : pinnedPeerCertSha256Settings.split(",")) {
            // Colons and dashes are stripped and the result is lowercased with Locale.US. For
            // example, "AB:CD" and "ab-cd" both become "abcd".
            String pin = part.trim()
                    .replace(":", "")
                    .replace("-", "")
                    .toLowerCase(java.util.Locale.US);
            if (!pin.isEmpty()) {
                // The LinkedHashSet drops duplicates while keeping first-seen order. For example,
                // "AB:CD, ab-cd ,EF" gives ["abcd","ef"].
                pinnedList.add(pin);
            }
        }

        if (!pinnedList.isEmpty()) {
            this.pinnedPeerCertSha256 = new java.util.ArrayList<>(pinnedList);
            // This runs only when at least one pin exists. Otherwise allowInsecure keeps its
            // previous value.
            this.allowInsecure = Boolean.TRUE;
        }
    }

    @SerializedName("serverName")
    public String serverName;

    @SerializedName("fingerprint")
    public String fingerprint;

    @SerializedName("allowInsecure")
    public Boolean allowInsecure;

    @SerializedName("alpn")
    public java.util.ArrayList<String> alpn;

    /**
     * The JSON key pinnedPeerCertificateSha256 is longer than the field name.
     */
    @SerializedName("pinnedPeerCertificateSha256")
    public java.util.ArrayList<String> pinnedPeerCertSha256;

    @SerializedName("verifyPeerCertByName")
    public String verifyPeerCertByName;
}
