// Holds the library members of app.ui.SortComparator moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by case 0
import android.view.ViewGroup;


import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

// compare(): case 0 (MaterialButtonToggleGroup child order)
            case 0: {
                // Requires target to be a MaterialButtonToggleGroup (otherwise
                // ClassCastException), but it is kept as a ViewGroup because only indexOfChild is
                // used below.
                ViewGroup group = (MaterialButtonToggleGroup) this.target;
                MaterialButton button = (MaterialButton) obj;
                MaterialButton button2 = (MaterialButton) obj2;
                // Boolean order puts false before true: z false first, then unpressed before
                // pressed. Position in the group breaks any remaining tie.
                result = Boolean.valueOf(button.z).compareTo(Boolean.valueOf(button2.z));
                if (result == 0) {
                    // Reached only when both z flags match; for example, if button is pressed and
                    // button2 is not, this gives 1, so button2 sorts first.
                    result = Boolean.valueOf(button.isPressed()).compareTo(Boolean.valueOf(button2.isPressed()));
                    if (result == 0) {
                        // indexOfChild returns -1 for a view that is not a child, so such a button
                        // sorts before every child.
                        result = Integer.compare(group.indexOfChild(button), group.indexOfChild(button2));
                    }
                }
                break;
            }

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
import entries.KeyedEntry;
