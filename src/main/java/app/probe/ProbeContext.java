/*
 * Immutable inputs for one probe attempt, read by ProbeTask.call: the UrlProbe, a server id for
 * logs, the start time used to compute queue wait, the logged budget, the core to start and stop,
 * and the AtomicReference handed to UrlProbe.runProbe.
 */
package app.probe;

import app.garderio.CoreController;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Carries immutable context for one server probe attempt.
 */
public final class ProbeContext {
    public final UrlProbe probe;

    public final String serverId;

    public final long startedAtNanos;

    public final int budgetMs;

    public final CoreController core;

    public final AtomicReference resultRef;

    public ProbeContext(
            UrlProbe probe,
            String serverId,
            long startedAtNanos,
            int budgetMs,
            CoreController core,
            AtomicReference resultRef
    ) {
        this.probe = probe;
        this.serverId = serverId;
        this.startedAtNanos = startedAtNanos;
        this.budgetMs = budgetMs;
        this.core = core;
        this.resultRef = resultRef;
    }
}
