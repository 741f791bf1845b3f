/*
 * Plain immutable holder that is set once in the constructor; target and address are separate
 * fields, and nothing in it checks that only one of them is filled.
 */
package com.lanvonia.vpn.client.Api;

import java.net.InetAddress;

/**
 * One answer record of a DNS reply: a CNAME from name to target, or an address for name.
 */
public final class DnsRecord {
    public final String name;
    public final String target;
    public final InetAddress address;
    public final long ttl;

    public DnsRecord(String name, String target, InetAddress address, long ttl) {
        this.name = name;
        this.target = target;
        this.address = address;
        this.ttl = ttl;
    }
}
