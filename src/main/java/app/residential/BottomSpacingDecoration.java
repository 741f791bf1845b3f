/*
 * Adds the same bottom gap under every RecyclerView item, given in dp and converted to pixels from
 * the item view's display metrics each time offsets are requested.
 */
package app.residential;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class BottomSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spacingDp;

    public BottomSpacingDecoration(int spacingDp) {
        this.spacingDp = spacingDp;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast truncates the float result, so 8 dp at density 2.625 gives 21 px; only the
        // bottom edge is set.
        outRect.bottom = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, spacingDp, view.getResources().getDisplayMetrics());
    }
}
