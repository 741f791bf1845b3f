/*
 * Supplies one of three long readings chosen by kind: Android elapsed realtime in milliseconds
 * since boot, the current session generation counter, or System.nanoTime for any other kind.
 */
package com.lanvonia.vpn.client.Api;

import android.os.SystemClock;

import app.core.AppHelpers;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier {
  public final int kind;

  public ClockSource(int kind) {
    this.kind = kind;
  }

  @Override
  public final long getAsLong() {
    switch (kind) {
      case 0:
        return SystemClock.elapsedRealtime();
      case 1:
        return AppHelpers.sessionGeneration;
      default:
        return System.nanoTime();
    }
  }
}
