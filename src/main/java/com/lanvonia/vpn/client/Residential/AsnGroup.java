/*
 * Bundles the node entries that share one ASN label, taking the country code from the first entry
 * and its English name from ResidentialSubscription.countryName; the entry list is copied and made
 * read-only.
 */
package com.lanvonia.vpn.client.Residential;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class AsnGroup {
    public final String asn;
    public final String countryCode;
    public final String countryName;
    public final long asnNumber;
    public final List<NodeEntry> entries;

    public AsnGroup(String asn, List<NodeEntry> entries) {
        this.asn = asn;
        // An empty entry list throws IndexOutOfBoundsException here.
        countryCode = entries.get(0).countryCode;
        countryName = ResidentialSubscription.countryName(countryCode);
        // For "AS13335", substring(2) gives 13335, so asnNumber is -4294967296 - 13335 =
        // -4294980631.
        asnNumber = -4294967296L - Long.parseLong(asn.substring(2));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
