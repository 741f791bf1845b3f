package app.sheets;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Base for sheets whose dialog gets a SheetShowListener bound to the sheet itself.
 */
public abstract class DialogSheetBase extends ModalSheet {
    @Override
    public final Dialog S(Bundle bundle) {
        Dialog dialog = super.S(bundle);

        dialog.setOnShowListener(new SheetShowListener(this));
        return dialog;
    }
}
