package app.sheets;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanvonia.vpn.client.R;

/**
 * Kind 0 defers work to a later loop pass; kind 1 expands the bottom sheet.
 */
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
                // new Handler() binds to the calling thread's looper, so the posted work runs
                // after onShow returns.
                new Handler().post(new androidx.fragment.app.f_2(11, dialogInterface));
                return;
            }
            default: {
                // Opens the bottom sheet at full height
                FrameLayout frameLayout = (FrameLayout) ((x5.f_2)dialogInterface).findViewById(R.id.design_bottom_sheet);
                // With no bottom sheet container there is nothing to expand.
                if (frameLayout == null) return;
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View)frameLayout);
                ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                bottomSheetBehavior.V = false;
                if (layoutParams != null) {
                    // -1 is MATCH_PARENT, so the sheet fills the window height.
                    layoutParams.height = -1;
                }
                frameLayout.setLayoutParams(layoutParams);
                bottomSheetBehavior.H(3);
                return;
            }
        }
    }
}
