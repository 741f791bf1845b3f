package app.probe;

/**
 * Reports that no probe pool capacity was available before the start deadline.
 */
public final class ProbeCapacityException extends Exception {
    /**
     * Thrown when no permit frees up within the budget, the pool rejects the task, or the task
     * times out still queued.
     */
    public ProbeCapacityException() {
        super("Probe capacity unavailable");
    }
}
