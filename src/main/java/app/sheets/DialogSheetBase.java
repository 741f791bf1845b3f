/*
 * Base for bottom-sheet fragments whose dialog gets a SheetShowListener bound to the fragment;
 * onCreateDialog is final, so subclasses cannot replace this hookup.
 */
package app.sheets;

import android.app.Dialog;
import android.os.Bundle;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class DialogSheetBase extends BottomSheetDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);

        dialog.setOnShowListener(new SheetShowListener(this));
        return dialog;
    }
}
