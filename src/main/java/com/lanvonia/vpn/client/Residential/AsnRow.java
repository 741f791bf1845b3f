/*
 * Gson row form of an AsnGroup, stored under the JSON keys asn, code, geography, network and
 * nodes. The geography and network come from the group's first entry, and nodes lists every entry
 * id in order.
 */
package com.lanvonia.vpn.client.Residential;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class AsnRow {
    @SerializedName("asn")
    String asn;
    @SerializedName("code")
    String code;
    @SerializedName("geography")
    String geography;
    @SerializedName("network")
    String network;
    @SerializedName("nodes")
    List<String> nodes;

    /**
     * Gson uses this no-argument constructor when it reads rows back from JSON.
     */
    private AsnRow() {
    }

    public AsnRow(AsnGroup group) {
        asn = group.asn;
        code = group.countryCode;
        geography = group.entries.get(0).geography;
        network = group.entries.get(0).network;
        nodes = new ArrayList<>();
        for (NodeEntry entry : group.entries) nodes.add(entry.id);
    }
}
