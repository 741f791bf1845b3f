/*
 * Writes the outcome of an account check into AppCache's diagnostics map, but only when
 * diagnostics are enabled. A "started" title stamps the start time. Any other title measures
 * latency from that stamp and updates a running failure count: "valid" resets it and every other
 * title adds one. Each run also records an "account_" event named after the title.
 */
package app.tasks;

import android.os.SystemClock;

import java.util.Map;

import app.core.AppCache;

/**
 * Records an account check's result (kind 2) in the diagnostics; the constructor takes the code
 * (the check's HTTP status) first and the kind second.
 */
public final class AccountResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;
    public final Object payload;

    public AccountResultTask(int code, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only kind 2 does anything; other kinds return without effect.
        switch (kind) {
            case 2:
                // target must be a String and payload a Throwable or null, or these casts throw.
                final String title = (String) this.target;
                Throwable error = (Throwable) this.payload;
                if (AppCache.enabled) {
                    // The map is raw, so values go in unchecked; every value is stored as a
                    // string.
                    Map diagnostics = AppCache.values;
                    diagnostics.put("account_result", title);
                    diagnostics.put("account_http", Integer.toString(this.code));
                    diagnostics.put("account_error_class", error == null ? "none" : error.getClass().getName());
                    diagnostics.put("account_checked_at_ms", Long.toString(System.currentTimeMillis()));
                    if ("started".equals(title)) {
                        AppCache.accountStartedAt = SystemClock.elapsedRealtime();
                        diagnostics.put("account_latency_ms", "0");
                    } else {
                        long startedAt = AppCache.accountStartedAt;
                        // elapsedRealtime ignores wall-clock changes: a start at 5000 and a result
                        // at 5320 give 320; no recorded start gives 0.
                        long latency = startedAt == 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - startedAt);
                        diagnostics.put("account_latency_ms", Long.toString(latency));
                        if ("valid".equals(title)) {
                            AppCache.accountFailures = 0;
                            diagnostics.put("account_last_valid_at_ms", Long.toString(System.currentTimeMillis()));
                        } else {
                            // For example, three results in a row that are not "valid", after a
                            // valid one, give a failure count of 3.
                            AppCache.accountFailures += 1;
                        }
                        diagnostics.put("account_failure_count", Integer.toString(AppCache.accountFailures));
                    }
                    // title is used as given, so a null title records "account_null".
                    AppCache.record("account_" + title);
                }
                return;
        }
    }
}
