package app.probe;

import app.garderio.CoreController;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Carries immutable context for one server probe attempt.
 */
public final class ProbeContext {
    public final ProbeRunner2 core;

    public final String serverAddress;

    /**
     * ProbeTask subtracts this from its admission time to log the queue wait.
     */
    public final long startedAtNanos;

    /**
     * Only logged by ProbeTask. The deadline itself comes from ProbeRunner.
     */
    public final int budgetMs;

    public final CoreController limiter;

    /**
     * Passed to each probe run as its shared failure reference.
     */
    public final AtomicReference resultRef;

    public ProbeContext(
            ProbeRunner2 core,
            String serverAddress,
            long startedAtNanos,
            int budgetMs,
            CoreController limiter,
            AtomicReference resultRef
    ) {
        this.core = core;
        this.serverAddress = serverAddress;
        this.startedAtNanos = startedAtNanos;
        this.budgetMs = budgetMs;
        this.limiter = limiter;
        this.resultRef = resultRef;
    }
}
