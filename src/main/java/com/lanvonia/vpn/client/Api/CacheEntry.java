/*
 * Pairs a DNS answer with the System.nanoTime value after which getCached treats it as expired.
 */
package com.lanvonia.vpn.client.Api;

public final class CacheEntry {
  public final DnsResult answer;
  public final long expiresAtNanos;

  public CacheEntry(DnsResult answer, long expiresAtNanos) {
    this.answer = answer;
    this.expiresAtNanos = expiresAtNanos;
  }
}
