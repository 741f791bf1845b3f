/*
 * Public fields with no logic; until they are assigned, the byte counts read 0, not the -1 used
 * for unknown.
 */
package com.lanvonia.vpn.client.Residential;

/**
 * The residential traffic counts stored per login as "1|accountDigest|used|total"; -1 means
 * unknown.
 */
public final class TrafficCacheEntry {
    public String storageKey;
    public String accountDigest;
    public String savedValue;
    public long usedBytes;
    public long totalBytes;
}
