/*
 * Builds the single-line text field of the input dialog and keeps it in view.
 */
package app.activity;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * The text field of BaseVpnActivity's input dialog, whose SUBMIT opens the router sheet.
 */
public final class AsnInput {
    public final EditText view;

    public AsnInput(Context context) {
        view = new EditText(context);
        view.setSingleLine(true);
        // Capital letters are a keyboard hint only, so pasted text can still contain lowercase
        // letters.
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }
}
