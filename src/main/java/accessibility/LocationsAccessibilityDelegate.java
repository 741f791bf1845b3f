/*
 * Describes the residential location list to accessibility services as a one-column collection
 * with one row per adapter item and single selection. RecyclerView's own node info is built first
 * by super, then its collection info is replaced.
 */
package accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

/**
 * Kind 1: the residential location list, announced as a single-choice list of its rows.
 */
public final class LocationsAccessibilityDelegate extends RecyclerViewAccessibilityDelegate {
    public final Object owner;
    public final int kind;

    public LocationsAccessibilityDelegate(Object owner, RecyclerView recyclerView, int kind) {
        super(recyclerView);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // host must be the RecyclerView itself; with no adapter attached the list reports zero
        // rows, while 12 items give a 12 by 1 collection.
        RecyclerView.Adapter adapter = ((RecyclerView) host).getAdapter();
        int rows = adapter == null ? 0 : adapter.getItemCount();
        info.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(rows, 1, false,
                AccessibilityNodeInfoCompat.CollectionInfoCompat.SELECTION_MODE_SINGLE));
    }
}
