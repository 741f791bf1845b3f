/*
 * Tracks the futures and closeable resources of one DNS race so that cancelAll can stop them
 * together, and cancels anything registered after cancelAll has already run.
 */
package com.lanvonia.vpn.client.Api;

import java.util.concurrent.ConcurrentHashMap;

import logging.StateChecks;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RaceCanceller {
  public final AtomicBoolean cancelled = new AtomicBoolean();
  public final Set<Closeable> closeables =
      Collections.newSetFromMap(new ConcurrentHashMap<Closeable, Boolean>());
  public final ArrayList<Future<?>> futures = new ArrayList<Future<?>>();

  public final void addFuture(Future<?> future) {
    synchronized (futures) {
      futures.add(future);
      // Checking the flag under the same lock cancelAll uses means a future is cancelled either
      // here or by cancelAll's loop, never missed.
      if (cancelled.get()) {
        future.cancel(true);
      }
    }
  }

  public final void cancelAll() {
    // The flag is set before closing and cancelling, so concurrent registrations see it and cancel
    // themselves; close errors are ignored.
    cancelled.set(true);
    for (Closeable closeable : closeables) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
    synchronized (futures) {
      for (Future<?> future : futures) {
        future.cancel(true);
      }
    }
  }

  public final void addCloseable(Closeable closeable) {
    closeables.add(closeable);
    if (cancelled.get()) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
      StateChecks.trace("DNS race canceled");
    }
  }
}
