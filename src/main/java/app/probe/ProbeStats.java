/*
 * Holds one probe summary: whether loss was acceptable, plus mean and jitter values, all fixed at
 * construction.
 */
package app.probe;

/** Pure statistics container for probe results. */
public final class ProbeStats {
    public final boolean lossAcceptable;
    public final long mean, jitter;

    public ProbeStats(boolean lossAcceptable, long mean, long jitter, long min, long max) {
        this.lossAcceptable = lossAcceptable;
        this.mean = mean;
        this.jitter = jitter;
    }
}
