/*
 * Drives four kinds of list, one kind per adapter instance, fixed at construction by viewType.
 * Creation and binding both switch on this.viewType, so every row gets the same holder, and items
 * are cast to ServerGroup, TrackerCategory or Session accordingly. owner is handed to the holders
 * through the adapter, and each casts it to the object it reports to: the router sheet for routes,
 * the account sheet for sessions, the session dialog for removal rows.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.callbacks.GroupClickHandler;
import app.config.TrackerCategory;
import app.core.AppHelpers;
import app.model.ServerGroup;
import app.model.Session;

import com.lanvonia.vpn.client.R;

import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One adapter serves a single row kind, chosen by viewType: 0 for groups, 1 for routes, 2 for
 * sessions, and anything else for session removal. The items list must hold the matching class.
 */
public final class MultiRowAdapter extends RecyclerView.Adapter {
    /**
     * Fixed for the instance; the per-position view type that RecyclerView passes in never changes
     * which holder is made.
     */
    public final int viewType;
    /**
     * Read by the holders through adapter.owner and cast there, so its class must match what the
     * chosen view type's holder expects.
     */
    public Object owner;
    /**
     * Raw list shared with the caller, not copied; each element is cast at bind time, and a wrong
     * class throws ClassCastException then.
     */
    public ArrayList items;

    /**
     * Group popup adapter: view type 0, starting with an empty list that is filled later.
     */
    public MultiRowAdapter(GroupClickHandler listener) {
        this.viewType = 0;
        this.items = new ArrayList();
        this.owner = listener;
    }

    public MultiRowAdapter(ArrayList items, Object owner, int viewType) {
        this.viewType = viewType;
        this.items = items;
        this.owner = owner;
    }

    public MultiRowAdapter() {
        this.viewType = 2;
    }

    @Override
    public final int getItemCount() {
        // Every view type counts rows the same way; the branches differ only by case.
        switch (viewType) {
            case 0:
                return items.size();
            case 1:
                return items.size();
            case 2:
                return items.size();
            default:
                return items.size();
        }
    }

    /**
     * The viewType argument is ignored. Every row in one adapter uses the holder chosen by
     * this.viewType.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                        int viewType) {
        switch (this.viewType) {
            case 0:
                return new GroupViewHolder(this, LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_group, parent, false));
            case 1:
                return new RouteItemViewHolder(this,
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_route, parent, false));
            case 2:
                return new SessionViewHolder(this,
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_session, parent, false));
            default:
                return new SessionRemoveViewHolder(this,
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_session_remove, parent, false));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        switch (viewType) {
            case 0:
                GroupViewHolder groupVh = (GroupViewHolder) holder;
                ServerGroup g = (ServerGroup) items.get(pos);
                groupVh.group = g;
                groupVh.nameText.setText(g.name);
                return;
            case 1:
                ((RouteItemViewHolder) holder).bind((TrackerCategory) items.get(pos));
                return;
            // The index shown is 1-based, so position 0 displays "1". The session whose id equals
            // this device's token hides its remove icon (8 is GONE) and shows the current-session
            // indicator (0 is VISIBLE). Every other session gets the opposite.
            case 2:
                Session session = (Session) items.get(pos);
                SessionViewHolder holder1 = (SessionViewHolder) holder;
                View line = holder1.currentIndicator;
                holder1.session = session;
                holder1.indexText.setText(pos + 1 + "");
                holder1.nameText.setText(session.name);
                ImageView removeIcon = holder1.removeIcon;
                // Both views are set in each branch because a recycled holder keeps the visibility
                // left by its previous session.
                if (AppHelpers.getOrCreateDeviceToken().equals(session.id)) {
                    removeIcon.setVisibility(View.GONE);
                    line.setVisibility(View.VISIBLE);
                    return;
                } else {
                    removeIcon.setVisibility(View.VISIBLE);
                    line.setVisibility(View.GONE);
                    return;
                }
            // Session removal rows only show the name and keep the session for the holder's own
            // use.
            default:
                Session session1 = (Session) items.get(pos);
                SessionRemoveViewHolder holder2 = (SessionRemoveViewHolder) holder;
                holder2.session = session1;
                holder2.nameText.setText(session1.name);
                return;
        }
    }
}
