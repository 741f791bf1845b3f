/*
 * Marks each residential location row as a checkable accessibility node whose checked state
 * follows its bound item's selected flag. The delegate keeps the row's holder and reads the
 * holder's item each time node info is built, so a rebound, recycled row announces its new item
 * without a new delegate.
 */
package accessibility;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.adapters.LocationItem;
import app.adapters.LocationViewHolder;

/**
 * Kind 4: a residential location row reads as a checkable choice, checked when its bound item is
 * the selected location. The holder is read at call time, so a recycled row with no item stays
 * plain.
 */
public final class ItemAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final int kind;
    public final Object target;

    public ItemAccessibilityDelegate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // target must be a LocationViewHolder; any other object makes this cast throw when an
        // accessibility service asks for the row's node.
        LocationItem item = ((LocationViewHolder) target).item;
        // Returning after super leaves the default View node, neither checkable nor checked.
        if (item == null) return;
        info.setCheckable(true);
        info.setChecked(item.selected);
    }
}
