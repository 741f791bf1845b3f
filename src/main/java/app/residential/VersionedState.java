package app.residential;

/** A state that reports a version and whether it is ready. */
public interface VersionedState {
    long getVersion();
    boolean isReady();
}
