package app.core;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * One Runnable for two jobs chosen by kind. Kind 1 moves a SideSheetBehavior to targetState. Kind
 * 0 ends the diagnostics session with argument and error.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    public DeferredTask(SideSheetBehavior sheetBehavior, int targetState) {
        this.kind = 1;
        this.target = sheetBehavior;
        this.argument = targetState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                View view = (View) sideSheetBehavior.A.get();
                // When A.get() returns null the task does nothing.
                if (view != null) {
                    sideSheetBehavior.y(view, this.argument, false);
                    break;
                }
                break;
            default:
                Throwable error = (Throwable) this.target;
                // Does nothing when no session is active.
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
