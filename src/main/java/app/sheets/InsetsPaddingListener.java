/*
 * Window-insets listener that keeps a view's own base padding and, per side, adds only the amount
 * by which one inset type exceeds the insets already accounted for.
 */
package app.sheets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int paddingBottom;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;

    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Left and right compare against the other queried type, while top and bottom compare
        // against the system window insets. Example: base bottom 16, second type bottom 300,
        // system window bottom 48 gives 16 + 252 = 268. If the second type is smaller, max clamps
        // the extra to 0.
        Insets query = windowInsetsCompat.getInsets(519);
        Insets query2 = windowInsetsCompat.getInsets(128);

        // Base padding plus whatever part of the 128-type insets is not already covered
        view.setPadding(
                this.paddingLeft + Math.max(0, query2.left - query.left),
                this.paddingTop + Math.max(0, query2.top - windowInsetsCompat.getSystemWindowInsetTop()),
                this.paddingRight + Math.max(0, query2.right - query.right),
                this.paddingBottom + Math.max(0, query2.bottom - windowInsetsCompat.getSystemWindowInsetBottom()));
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsetsCompat;
    }
}
