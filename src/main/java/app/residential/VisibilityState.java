package app.residential;

public final class VisibilityState {
    /** Incremented by every visibility change that takes effect; pending tasks act only while it still matches. */
    public long version;
    public boolean visible;
    public boolean started;

    /** Returns 2 (first show), 1 (first hide), 3 (show), 4 (hide) or 5 when the visibility is unchanged. */
    public int transition(boolean targetVisible) {
        // The first call always counts as a change, even when the target matches the default
        // false.
        if (!started) {
            started = true;
            visible = targetVisible;
            version++;
            return targetVisible ? 2 : 1;
        }
        // An unchanged request keeps the version, so pending tasks stay valid.
        if (targetVisible == visible) return 5;
        visible = targetVisible;
        version++;
        return targetVisible ? 3 : 4;
    }
}
