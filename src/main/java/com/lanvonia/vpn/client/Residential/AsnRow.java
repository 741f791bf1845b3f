package com.lanvonia.vpn.client.Residential;

import java.util.ArrayList;
import java.util.List;

final class AsnRow {
    @l9.b_2("asn")
    String asn;
    @l9.b_2("code")
    String code;
    @l9.b_2("geography")
    String geography;
    @l9.b_2("network")
    String network;
    @l9.b_2("nodes")
    List<String> nodes;

    /**
     * Used by Gson when reading a saved row.
     */
    private AsnRow() {
    }

    /**
     * Geography and network come from the first entry only, so entries must not be empty. parse
     * never builds an empty group.
     */
    public AsnRow(AsnGroup group) {
        asn = group.asn;
        code = group.countryCode;
        geography = group.entries.get(0).geography;
        network = group.entries.get(0).network;
        nodes = new ArrayList<>();
        for (NodeEntry entry : group.entries) nodes.add(entry.id);
    }
}
