/*
 * Expands a BottomSheetDialog once it is shown, in one of two ways picked by the constructor. The
 * no-argument form (kind 0) posts expand, so it runs after the current show pass. The
 * DialogSheetBase form (kind 1, which does not keep its argument) sets the sheet to full height at
 * once, stops dragging and expands it. Both forms cast the dialog to BottomSheetDialog and look up
 * design_bottom_sheet.
 */
package app.sheets;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanvonia.vpn.client.R;

public final class SheetShowListener implements DialogInterface.OnShowListener {
    public final int kind;

    public SheetShowListener(DialogSheetBase dialogSheetBase) {
        this.kind = 1;
    }

    public SheetShowListener() {
        this.kind = 0;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                // new Handler() binds to the looper of the calling thread, which is the thread
                // that delivers onShow.
                new Handler().post(() -> expand(dialogInterface));
                return;
            }
            default: {
                // Opens the bottom sheet at full height
                FrameLayout frameLayout = ((BottomSheetDialog)dialogInterface).findViewById(R.id.design_bottom_sheet);
                if (frameLayout == null) return;
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(frameLayout);
                ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                // Dragging is turned off, so the user cannot swipe the full-height sheet down.
                bottomSheetBehavior.setDraggable(false);
                if (layoutParams != null) {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // The params are set again so the height change takes effect.
                frameLayout.setLayoutParams(layoutParams);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                return;
            }
        }
    }

    /** Kind 0, once the dialog is laid out: the sheet opens fully, so nothing of it hides under the keyboard. */
    public static void expand(DialogInterface dialogInterface) {
        View sheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
