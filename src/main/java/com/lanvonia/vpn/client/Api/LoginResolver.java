/*
 * Resolves hostnames for the OkHttp login client under a single time budget, answering from
 * per-instance memos, then the shared resolver cache, and only then from one classic DNS race per
 * hostname. Successful and failed outcomes are both memoized, so repeat lookups of a name return
 * the same list or throw the same exception. The canceled flag and currentRace are read by
 * ParallelDnsResolver.raceClassic to abort work in flight.
 */
package com.lanvonia.vpn.client.Api;

import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class LoginResolver implements Dns {
  public final ParallelDnsResolver resolver;
  public final AtomicBoolean canceled = new AtomicBoolean();
  public final AtomicReference<RaceCanceller> currentRace = new AtomicReference<RaceCanceller>();
  public final HashSet<String> recoveryUsed = new HashSet<String>();
  public final HashSet<String> skipCache = new HashSet<String>();
  public final LoginQueueTimeout timeSource;

  public final HashMap<String, CacheEntry> cacheHits = new HashMap<String, CacheEntry>();

  public final HashMap<String, List<InetAddress>> results =
      new HashMap<String, List<InetAddress>>();
  public final HashMap<String, UnknownHostException> failures =
      new HashMap<String, UnknownHostException>();

  public long deadlineNanos;

  public LoginResolver(ParallelDnsResolver resolver, LoginQueueTimeout timeSource) {
    this.resolver = resolver;
    this.timeSource = timeSource;
  }

  @Override
  public final synchronized List<InetAddress> lookup(String hostnameText) throws UnknownHostException {
    if (canceled.get()) {
      throw ParallelDnsResolver.newFailure("Login DNS canceled", null);
    }

    String hostname = DnsPacket.toAsciiHostname(hostnameText);
    if (results.containsKey(hostname)) {
      return results.get(hostname);
    }
    if (failures.containsKey(hostname)) {
      throw failures.get(hostname);
    }

    long startedNanos = System.nanoTime();
    // The overall deadline is fixed by the first lookup: now plus the value from timeSource, read
    // as nanoseconds and clamped to between 0 and 5 seconds.
    if (deadlineNanos == 0L) {
      final long loginDnsBudgetNanos = 5_000_000_000L;
      deadlineNanos = startedNanos + Math.max(0L, Math.min(loginDnsBudgetNanos, timeSource.getAsLong()));
    }

    if (!skipCache.contains(hostname)) {
      final CacheEntry cached = ParallelDnsResolver.getCached(resolver, hostname);
      if (cached != null) {
        cacheHits.put(hostname, cached);
        return cached.answer.addresses;
      }
    }

    // At most one network race per hostname per instance; this throw happens outside the try, so
    // it is not memoized as a failure.
    if (!recoveryUsed.add(hostname)) {
      throw ParallelDnsResolver.newFailure("Login DNS recovery already used", null);
    }

    try {
      final long queueTimeoutNanos = 5_000_000_000L;
      long attemptBudget = Math.max(0L, Math.min(queueTimeoutNanos, timeSource.getAsLong()));
      // A later lookup can only shrink the deadline, never extend it.
      deadlineNanos = Math.min(deadlineNanos, System.nanoTime() + attemptBudget);
      // Less than one second left fails fast; for example a timeSource value of 800 ms in
      // nanoseconds leaves a 0.8 s budget and throws, and that failure is memoized.
      if (deadlineNanos - System.nanoTime() < 1_000_000_000L) {
        throw ParallelDnsResolver.newFailure("Insufficient login DNS time budget", null);
      }
      DnsResult winner = ParallelDnsResolver.raceClassic(resolver, hostname, this, deadlineNanos);
      results.put(hostname, winner.addresses);
      return winner.addresses;
    } catch (UnknownHostException failure) {
      failures.put(hostname, failure);
      throw failure;
    }
  }
}
