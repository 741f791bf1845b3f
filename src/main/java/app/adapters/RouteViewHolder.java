/*
 * Row holder for a per-app routing switch: the switch shows whether the app's package is absent
 * from the adapter's disabledApps set, and flipping it edits that set, saves it and re-sorts the
 * adapter's items. bind must run before the switch is used, since it sets app and attaches the
 * listener.
 */
package app.adapters;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.config.AppInfo;

import com.lanvonia.vpn.client.R;

import androidx.recyclerview.widget.RecyclerView;

public final class RouteViewHolder extends RecyclerView.ViewHolder
        implements CompoundButton.OnCheckedChangeListener{
    public final TextView nameText;
    public final TextView descriptionText;
    public final SwitchCompat toggle;
    public final ImageView iconView;
    public final PerAppAdapter adapter;
    public AppInfo app = null;

    public RouteViewHolder(PerAppAdapter adapter,
                           View itemView) {
        super(itemView);
        this.adapter = adapter;
        toggle = itemView.findViewById(R.id.sw_app_status);
        nameText = itemView.findViewById(R.id.txt_app_name);
        descriptionText = itemView.findViewById(R.id.txt_description);
        iconView = itemView.findViewById(R.id.img_app_icon);
    }

    @Override
    public final void onCheckedChanged(CompoundButton b,
                                       boolean c) {
        AppInfo currentApp = app;
        if (currentApp == null) return;

        String pkgName = currentApp.packageName;
        // The set is saved only when it actually changes; turning on an app that is not disabled,
        // or off one that already is, writes nothing.
        if (c) {
            if (adapter.disabledApps.contains(pkgName)) {
                adapter.disabledApps.remove(pkgName);
                adapter.saveDisabledApps();
            }
        } else if (!adapter.disabledApps.contains(pkgName)) {
            adapter.disabledApps.add(pkgName);
            adapter.saveDisabledApps();
        }

        // Rebinding updates the description text and color to the new state without firing this
        // listener again.
        bind(currentApp);

        // -1 means the app is no longer in the list, so no re-sort happens. After sorting,
        // adapter.notifyItemMoved(oldPos, newPos) is called only when the row's index changed.
        int oldPos = adapter.items.indexOf(currentApp);
        if (oldPos >= 0) {
            adapter.sortItems(adapter.items);
            int newPos = adapter.items.indexOf(currentApp);
            if (oldPos != newPos)
                adapter.notifyItemMoved(oldPos, newPos);
        }
    }

    public final void bind(AppInfo app) {
        this.app = app;
        // The listener is detached around setChecked, so the programmatic change does not call
        // onCheckedChanged and save a second time.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(!adapter.disabledApps.contains(app.packageName));
        toggle.setOnCheckedChangeListener(this);
        // Checked means traffic is included: green text when the package is not disabled, the
        // accent color otherwise.
        if (!adapter.disabledApps.contains(app.packageName)) {
            descriptionText.setText("The application traffic is included.");
            descriptionText.setTextColor(descriptionText.getResources().getColor(R.color.colorGreen));
        } else {
            descriptionText.setText("The application traffic is not included.");
            descriptionText.setTextColor(descriptionText.getResources().getColor(R.color.colorAccent));
        }
    }
}
