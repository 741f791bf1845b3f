/*
 * Implements DiffUtil callbacks for two item kinds. For kind 0, ServerItems count as the same row
 * when key and placeholder flag match; other kinds match LocationItems by server id. Content
 * checks use each class's equals.
 */
package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

public final class ServerDiffCallback extends DiffUtil.ItemCallback {
    public final int kind;

    public ServerDiffCallback(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean areContentsTheSame(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                // Full equality, so a change in any field, including selected or generation, counts as
                // changed content.
                return ((ServerItem) obj).equals((ServerItem) obj2);
            default:
                return ((LocationItem) obj).equals((LocationItem) obj2);
        }
    }

    @Override
    public final boolean areItemsTheSame(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                ServerItem serverItem = (ServerItem) obj;
                ServerItem serverItem2 = (ServerItem) obj2;
                // The placeholder flag is compared too, so the placeholder row, keyed
                // Long.MIN_VALUE, never matches a real server row.
                return serverItem.isPlaceholder == serverItem2.isPlaceholder && serverItem.key == serverItem2.key;
            default:
                LocationItem locationItem = (LocationItem) obj;
                LocationItem locationItem2 = (LocationItem) obj2;
                return locationItem.server.id.equals(locationItem2.server.id);
        }
    }
}
