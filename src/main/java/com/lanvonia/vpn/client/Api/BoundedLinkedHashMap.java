package com.lanvonia.vpn.client.Api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Linked hash map holding at most 128 entries; the eldest entry is evicted.
 */
public final class BoundedLinkedHashMap extends LinkedHashMap {
	public BoundedLinkedHashMap(@SuppressWarnings("SameParameterValue") int initCapacity, float lf, @SuppressWarnings("SameParameterValue") boolean accessOrder) {
		super(initCapacity, lf, accessOrder);
	}

	/**
	 * This is checked after each insert, so the 129th entry evicts the eldest. With access order,
	 * the eldest is the least recently used.
	 */
	@Override
	public final boolean removeEldestEntry(Map.Entry eldest) {
		return size() > 128;
	}
}
