package com.lanvonia.vpn.client.Api;

import java.util.Collections;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Addresses from one DNS answer, labelled by server and query type, with their TTL.
 */
public final class DnsResult {
	public final String name;
	/**
	 * Unmodifiable view of the answer's addresses.
	 */
	public final List<InetAddress> addresses;
	public final long ttl;

	public DnsResult(String name, ArrayList addresses, long ttl) {
		this.name = name;
		// The view is not a copy; later changes to the passed list show through.
		this.addresses = Collections.unmodifiableList(addresses);
		this.ttl = ttl;
	}
}
