// Holds the library members of app.core.DeferredTask moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by kind 1
import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

// kind 1 constructor (SideSheetBehavior)
    public DeferredTask(SideSheetBehavior sheetBehavior, int targetState) {
        // Kind 1 selects the side-sheet branch in run(), and argument holds the target state that
        // run() passes on.
        this.kind = 1;
        this.target = sheetBehavior;
        this.argument = targetState;
    }

// run(): case 1 (SideSheetBehavior settle)
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                View view = (View) sideSheetBehavior.A.get();
                // When A.get() returns null the task does nothing.
                if (view != null) {
                    // y receives the view, the stored target state and false as its last argument.
                    sideSheetBehavior.y(view, this.argument, false);
                    break;
                }
                break;
