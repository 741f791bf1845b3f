/*
 * Single-method listener, so a lambda can be passed where one is expected.
 */
package app.probe;

/**
 * Told on the main thread when a probe session has new results to show.
 */
public interface RefreshCallback {
    void onRefresh();
}
