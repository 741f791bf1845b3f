/*
 * Shows one blocking category with a switch and saves each toggle. bind stores the route and sets
 * the switch with its listener detached, then reattaches it; a user toggle then updates the route
 * object, writes the preference and marks the owning router sheet as changed.
 */
package app.adapters;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvonia.vpn.client.R;

import app.config.TrackerCategory;
import app.keys.KeyBuilder;
import app.sheets.RouterSheet;
import app.storage.AppUtils;

/**
 * One blocking category on the router sheet. Its switch writes "router_" + the category's key,
 * which the tunnel's block rules read, and tells the sheet the routes changed.
 */
public final class RouteItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
    public final MultiRowAdapter adapter;
    public final TextView nameText;
    public final SwitchCompat toggle;
    public TrackerCategory route;

    public RouteItemViewHolder(MultiRowAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        nameText = itemView.findViewById(R.id.txt_route_name);
        toggle = itemView.findViewById(R.id.sw_route_status);
    }

    public void bind(TrackerCategory route) {
        this.route = route;
        nameText.setText(route.name);
        // Detaching first keeps setChecked from firing onCheckedChanged, so binding alone never
        // writes a preference or marks the sheet changed.
        toggle.setOnCheckedChangeListener(null);
        // A null enabled counts as off.
        toggle.setChecked(Boolean.TRUE.equals(route.enabled));
        toggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Ignores a toggle that arrives before any bind.
        if (route == null) {
            return;
        }
        route.enabled = checked;
        // route.enabled is updated in memory first so a rebind of this row shows the new state;
        // the cast below requires the adapter's owner to be a RouterSheet.
        AppUtils.putBoolean("router_".concat(KeyBuilder.indexKey(route.id)), checked);
        ((RouterSheet) adapter.owner).routerChanged = true;
    }
}
