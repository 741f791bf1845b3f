/*
 * Immutable holder that is set once in the constructor; countryCode sits beside geography, and
 * nothing here checks that it matches the "CC" part of geography or that id matches link.
 */
package com.lanvonia.vpn.client.Residential;

/**
 * One subscription line: id is the SHA-256 of the link before '#', link is the whole line, and
 * geography ("City, CC") and network ("AS123 Net") come from its label.
 */
public final class NodeEntry {
    public final String id;
    public final String link;
    public final String geography;
    public final String network;
    public final String countryCode;

    public NodeEntry(String id, String link, String geography, String network, String countryCode) {
        this.id = id;
        this.link = link;
        this.geography = geography;
        this.network = network;
        this.countryCode = countryCode;
    }
}
