/*
 * Starts a new diagnostics session when a Crashlytics client is set. It ends any session still
 * active, clears the shared fields and counters, marks the session active, and fills every field
 * with its starting value before recording "begin".
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class SessionStartTask implements Runnable {
    public final boolean global;
    public final int poolSize;

    public SessionStartTask(int poolSize, boolean global) {
        this.global = global;
        this.poolSize = poolSize;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Without a Crashlytics client no session is started and no state is touched.
        if (SessionDiagnostics.crashlytics == null) {
            return;
        }
        if (SessionDiagnostics.active) {
            // A session still open is closed with code 7 before its fields are cleared.
            SessionDiagnostics.end(7, null);
        }
        LinkedHashMap fields = SessionDiagnostics.fields;
        // Clearing first keeps fields from the previous session out of the new one.
        fields.clear();
        SessionDiagnostics.active = true;
        SessionDiagnostics.connectedAt = 0L;
        SessionDiagnostics.lastEventAt = 0L;
        SessionDiagnostics.eventCount = 0;
        fields.put("diagnostics_schema", "1");
        fields.put("session_id", UUID.randomUUID().toString());
        fields.put("app_version", "3.3.36 (280)");
        fields.put("started_at_ms", Long.toString(System.currentTimeMillis()));
        fields.put("pid", Integer.toString(android.os.Process.myPid()));
        fields.put("scope", global ? "global" : "country");
        fields.put("pool_size", Integer.toString(poolSize));
        fields.put("phase", "CONNECTING");
        // Account, end and exit fields start as placeholders such as "none", "0" or "not_checked".
        fields.put("end_reason", "none");
        fields.put("error_class", "none");
        fields.put("account_result", "not_checked");
        fields.put("account_http", "0");
        fields.put("account_error_class", "none");
        fields.put("account_checked_at_ms", "0");
        fields.put("account_last_valid_at_ms", "0");
        fields.put("account_failure_count", "0");
        fields.put("account_latency_ms", "0");
        fields.put("representative_server_id", "0");
        fields.put("process_exit_reason", "unknown");
        fields.put("recovered", "false");
        fields.put("duration_is_lower_bound", "false");
        SessionDiagnostics.record("begin");
    }
}
