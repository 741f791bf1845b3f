/*
 * Ends the active diagnostics session with the stored code and error. The constructor sets kind 0,
 * and the switch has only a default branch, which does nothing when no session is active.
 */
package app.core;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            default:
                Throwable error = (Throwable) this.target;
                if (SessionDiagnostics.active) {
                    SessionDiagnostics.end(this.argument, error);
                    break;
                }
                break;
        }
    }

    public DeferredTask(int argument, Throwable error) {
        this.kind = 0;
        this.argument = argument;
        this.target = error;
    }
}
