/*
 * Dismisses the dialog fragment held in target when its view is clicked.
 */
package app.actions;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/** Kind 2: the close button of a sheet (image_view_close) dismisses it. */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * target must be a DialogFragment; kind does not change the behaviour, so every instance just
     * dismisses.
     */
    @Override
    public void onClick(View view) {
        ((DialogFragment) target).dismiss();
    }
}
