/*
 * Resolves a hostname by racing A and AAAA queries against every configured DNS server on a shared
 * fixed thread pool, preferring the first answer that contains an IPv4 address. raceClassic
 * submits the tasks, polls their completion, merges with or falls back to an IPv6-only answer, and
 * hands the winner to remember, which caches it by TTL and logs the timing. Cancellation flows
 * through the LoginResolver's canceled flag and the RaceCanceller published in its currentRace
 * slot. The cache is shared across callers and guarded by locking on the map itself.
 */
package com.lanvonia.vpn.client.Api;

import com.lanvonia.vpn.client.App;

import java.util.Collections;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class ParallelDnsResolver {
  private static final int CACHE_LIMIT = 128;
  private static final long MAX_CACHE_TTL_NANOS = 300_000_000_000L;
  private static final int THREADS = 16;
  private static final int BACKLOG = 64;
  private static final long IPV4_GRACE_NANOS = 250_000_000L;

  /**
   * Sixteen fixed threads with a 64-slot queue; once both are full, AbortPolicy makes submit throw
   * RejectedExecutionException, which raceClassic records instead of failing.
   */
  public static final ThreadPoolExecutor EXECUTOR =
      new ThreadPoolExecutor(
          THREADS,
          THREADS,
          0L,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<Runnable>(BACKLOG),
          new NamedThreadFactory(0),
          new ThreadPoolExecutor.AbortPolicy());
  public static final AtomicInteger counter = new AtomicInteger();

  public final BoundedLinkedHashMap cache = new BoundedLinkedHashMap(CACHE_LIMIT, 0.75f, true);

  public final List<DnsServer> servers;
  public final ActionConsumer logger;
  public final ClockSource clock;

  public ParallelDnsResolver(List<DnsServer> servers, ActionConsumer logger, ClockSource clock) {
    // The list is copied before being wrapped, so later changes to the caller's list do not alter
    // the servers raced.
    ArrayList<DnsServer> copy = new ArrayList<DnsServer>(servers);
    this.servers = Collections.unmodifiableList(copy);
    this.logger = logger;
    this.clock = clock;
  }

  public static DnsServer newServer(String label, String host) throws UnknownHostException {
    try {
      // host is "address:port" from the settings, for example "127.0.0.1:5353". An address that
      // does not resolve throws UnknownHostException, which is rethrown unchanged.
      int colon = host.lastIndexOf(':');
      return new DnsServer(label, new InetSocketAddress(InetAddress.getByName(host.substring(0, colon)), Integer.parseInt(host.substring(colon + 1))));
    } catch (UnknownHostException err) {
      throw sneakyThrow(err);
    }
  }

  public static DnsResult raceClassic(
          ParallelDnsResolver resolver, String hostname, LoginResolver login, long deadlineNanos)
      throws UnknownHostException {

    long startedNanos = System.nanoTime();
    // An already passed deadline fails before any task is submitted.
    if (deadlineNanos <= startedNanos) {
      throw newFailure("No login DNS time budget", null);
    }
    AtomicBoolean canceled = login.canceled;
    AtomicReference<RaceCanceller> currentRace = login.currentRace;
    if (canceled.get()) {
      throw newFailure("No login DNS time budget", null);
    }

    RaceCanceller race = new RaceCanceller();

    currentRace.set(race);
    // Collects every rejection, task failure and cancellation as suppressed exceptions, and is
    // thrown only when no answer is kept.
    UnknownHostException aggregate = newFailure("Classic DNS lookup failed", null);
    ExecutorCompletionService<DnsResult> completed =
        new ExecutorCompletionService<DnsResult>(EXECUTOR);
    try {
      if (canceled.get()) {
        race.cancelAll();
        throw newFailure("Login DNS canceled", null);
      }
      int pending = 0;
      for (DnsServer server : resolver.servers) {
        // Record types A (1) and AAAA (28).
        for (int queryType : new int[] {1, 28}) {
          try {
            race.addFuture(
                (Future<?>)
                    completed.submit(
                        new DnsLookupTask(
                            resolver,
                            server,
                            hostname,
                            queryType,
                            race,
                            deadlineNanos)));
            // pending counts only accepted tasks; two servers give four submissions, and if none
            // is accepted the loop is skipped and the aggregate failure is thrown.
            pending++;
          } catch (RuntimeException rejected) {
            aggregate.addSuppressed(rejected);
          }
        }
      }
      DnsResult bestAnswer = null;
      long ipv4GraceNanos = deadlineNanos;
      while (pending > 0) {
        if (canceled.get()) {
          throw newFailure("Login DNS canceled", aggregate);
        }
        // The wait ends at the deadline or, once an IPv6-only fallback exists, at its grace end,
        // whichever is earlier.
        long waitBudgetNanos = Math.min(deadlineNanos, ipv4GraceNanos) - System.nanoTime();
        if (waitBudgetNanos <= 0L) {
          break;
        }
        // Polling in slices of at most 25 ms keeps the canceled flag checked regularly while
        // waiting.
        long maxWaitNanos = 25_000_000L;
        Future<DnsResult> finished =
            completed.poll(
                Math.min(waitBudgetNanos, maxWaitNanos), TimeUnit.NANOSECONDS);
        if (finished == null) {
          continue;
        }
        pending--;
        try {
          DnsResult candidate = finished.get();
          String winnerName = candidate.name;
          if (hasIpv4(candidate)) {
            if (bestAnswer != null) {
              // The IPv4 answer's addresses come first, then the fallback's, with duplicates
              // dropped; differing names are joined with a plus sign and the smaller TTL is kept.
              Set<InetAddress> mergedAddresses = new LinkedHashSet<InetAddress>(candidate.addresses);
              mergedAddresses.addAll(bestAnswer.addresses);
              String mergedName = winnerName;
              if (!mergedName.equals(bestAnswer.name)) {
                mergedName = mergedName + "+" + bestAnswer.name;
              }
              candidate =
                  new DnsResult(
                      mergedName,
                      new ArrayList<InetAddress>(mergedAddresses),
                      Math.min(candidate.ttl, bestAnswer.ttl));
            }
            resolver.remember(hostname, login, candidate, startedNanos);
            return candidate;
          }
          // The first answer without IPv4 is kept as a fallback while the others get a short grace period.
          if (bestAnswer == null) {
            bestAnswer = candidate;
            // Example: with 3 s left, an AAAA-only answer arriving 100 ms in cuts the wait to 350
            // ms after start unless an IPv4 answer comes first.
            ipv4GraceNanos = Math.min(deadlineNanos, System.nanoTime() + IPV4_GRACE_NANOS);
          }
        } catch (ExecutionException failed) {
          // A task that threw contributes its cause; a cancelled task contributes the
          // CancellationException.
          aggregate.addSuppressed(failed.getCause());
        } catch (CancellationException timedOut) {
          aggregate.addSuppressed(timedOut);
        }
      }
      if (bestAnswer != null) {
        resolver.remember(hostname, login, bestAnswer, startedNanos);
        return bestAnswer;
      }
      aggregate.addSuppressed(
          new SocketTimeoutException("Classic DNS lookup deadline or all providers failed"));
      throw aggregate;
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw newFailure("Login DNS interrupted", interrupted);
    } finally {
      // Cancelling in finally stops the remaining queries and closes their registered resources on
      // every exit path, including success.
      race.cancelAll();
      // The slot is cleared only while it still holds this race, so a race published later by
      // another call is not wiped.
      while (!currentRace.compareAndSet(race, null)) {
        if (currentRace.get() != race) {
          break;
        }
      }
    }
  }

  public static UnknownHostException newFailure(String message, Exception cause) {
    UnknownHostException error = new UnknownHostException(message);
    if (cause != null) {
      error.initCause(cause);
    }
    return error;
  }

  public static boolean hasIpv4(DnsResult result) {
    for (InetAddress address : result.addresses) {
      if (address.getAddress().length == 4) {
        return true;
      }
    }
    return false;
  }

  public static CacheEntry getCached(ParallelDnsResolver resolver, String lookupKey) {
    synchronized (resolver.cache) {
      CacheEntry cached = (CacheEntry) resolver.cache.get(lookupKey);
      if (cached == null) {
        return null;
      }
      long expirationNanos = cached.expiresAtNanos;
      // The difference is compared rather than the raw values so the check holds across
      // System.nanoTime overflow; an expired entry is removed on read.
      if (expirationNanos - System.nanoTime() <= 0L) {
        resolver.cache.remove(lookupKey);
        return null;
      }
      return cached;
    }
  }

  public final void remember(
      String lookupKey, LoginResolver login, DnsResult result, long startedNanos)
      throws UnknownHostException {
    // A canceled login neither caches nor returns the answer, because this throw propagates out of
    // raceClassic.
    if (login.canceled.get()) {
      throw newFailure("Login DNS canceled", null);
    }
    synchronized (cache) {
      // The TTL is used as nanoseconds and capped at 300 s; answers with zero or negative TTL are
      // not cached.
      if (result.ttl > 0L) {
        cache.put(
            lookupKey.toLowerCase(Locale.US),
            new CacheEntry(
                result,
                System.nanoTime() + Math.min(MAX_CACHE_TTL_NANOS, result.ttl)));
      }
      CacheEntry cached = (CacheEntry) cache.get(lookupKey.toLowerCase(Locale.US));
      // cacheHits is updated only when the stored entry is this very result, which is false for an
      // uncached zero-TTL answer.
      if (cached != null && cached.answer == result) {
        login.cacheHits.put(lookupKey, cached);
      }
    }
    try {
      final String message = "Login classic DNS winner=" + result.name
              + " elapsedMs=" + (System.nanoTime() - startedNanos) / 1_000_000L;

      // A logging failure is swallowed so it cannot turn a resolved answer into an error.
      App.logKillSwitch(message);
    } catch (RuntimeException loggingFailure) {}
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
