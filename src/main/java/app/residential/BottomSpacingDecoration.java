package app.residential;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import v1.o0_2;

public final class BottomSpacingDecoration extends o0_2 {
    public final int spacingDp;

    public BottomSpacingDecoration(int spacingDp) {
        this.spacingDp = spacingDp;
    }

    @Override
    public void a(Rect outRect, View view) {
        // Converts dp to pixels on every call using the view's current display metrics. Only the
        // bottom inset is set.
        outRect.bottom = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, spacingDp, view.getResources().getDisplayMetrics());
    }
}
