package androidx.activity;

import android.os.SystemClock;

import java.util.Map;

import app.core.AppCache;

/**
 * Kind l selects the action; the constructor takes the request code first but stores it in n, and
 * the kind second into l.
 */
public final class m_2 implements Runnable {
    public final int l;
    public final Object m;
    public final int n;
    public final Object o;

    public m_2(int requestCode, int kind, Object target, Object payload) {
        this.l = kind;
        this.m = target;
        this.n = requestCode;
        this.o = payload;
    }

    @Override
    public final void run() {
        switch (l) {
            case 2:
                final String title = (String) this.m;
                Throwable error = (Throwable) this.o;
                if (AppCache.enabled) {
                    Map diagnostics = AppCache.values;
                    diagnostics.put("account_result", title);
                    diagnostics.put("account_http", Integer.toString(this.n));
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
                            AppCache.accountFailures += 1;
                        }
                        diagnostics.put("account_failure_count", Integer.toString(AppCache.accountFailures));
                    }
                    AppCache.record("account_" + title);
                }
                return;
        }
    }
}
