/*
 * Lets a sheet stop work it started; what cancel does depends on the implementation.
 */
package app.tasks;

/** Work started for a sheet that the sheet can call off when it is torn down. */
public interface CancellableTask {
    void cancel();
}
