/*
 * Marks an active diagnostics session as connected: stores the elapsed-realtime connect time, sets
 * the phase to CONNECTED with this server id, and records a "connected" event; with no active
 * session it does nothing.
 */
package app.core;

import android.os.SystemClock;

import java.util.Map;

public final class ConnectedReporter implements Runnable {
    public final long serverId;

    public ConnectedReporter(long serverId) {
        this.serverId = serverId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!SessionDiagnostics.active) {
            return;
        }
        SessionDiagnostics.connectedAt = SystemClock.elapsedRealtime();
        Map fields = SessionDiagnostics.fields;
        fields.put("phase", "CONNECTED");
        fields.put("representative_server_id", Long.toString(serverId));
        SessionDiagnostics.record("connected");
    }
}
