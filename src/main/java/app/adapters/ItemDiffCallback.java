/*
 * Compares two list snapshots for DiffUtil in one of two modes chosen by kind: 0 for AppInfo rows,
 * any other value for Session rows. Both list sizes are read the same way in either mode.
 */
package app.adapters;

import app.config.AppInfo;
import app.model.Session;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.DiffUtil;

public final class ItemDiffCallback extends DiffUtil.Callback {
    public final List oldItems;
    public final List newItems;
    public final int kind;

    public ItemDiffCallback(ArrayList oldItems,
                            ArrayList newItems, int kind) {
        this.kind = kind;
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public final boolean areContentsTheSame(int oldPos, int newPos) {
        switch (kind) {
            case 0:
                // Contents match only for the identical object, so a new AppInfo with the same
                // packageName counts as the same row but is still rebound.
                return oldItems.get(oldPos) == newItems.get(newPos);
            default:
                // Session rows compare contents with equals, while their identity below rests on
                // the id field.
                return ((Session) oldItems.get(oldPos))
                        .equals(newItems.get(newPos));
        }
    }

    @Override
    public final boolean areItemsTheSame(int oldPos, int newPos) {
        switch (kind) {
            case 0:
                return ((AppInfo) oldItems.get(oldPos)).packageName.equals(
                        ((AppInfo) newItems.get(newPos)).packageName);
            default:
                return ((Session) oldItems.get(oldPos)).id
                        .equals(((Session) newItems.get(newPos)).id);
        }
    }

    @Override
    public final int getOldListSize() {
        switch (kind) {
            case 0:
                return oldItems.size();
            default:
                return oldItems.size();
        }
    }

    @Override
    public final int getNewListSize() {
        switch (kind) {
            case 0:
                return newItems.size();
            default:
                return newItems.size();
        }
    }
}
