/*
 * Row holder for a server group whose click switches the app to that group: it clears the
 * residential choice and stores the group id under login-scoped preference keys, then calls
 * MainActivity.onGroupSelected and closes the country popup if one exists.
 */
package app.adapters;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.callbacks.GroupClickHandler;
import app.core.AppHelpers;
import app.model.ServerGroup;
import app.storage.AppUtils;
import app.events.ArgCallback;

import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.R;

import androidx.recyclerview.widget.RecyclerView;

public final class GroupViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    public final MultiRowAdapter parent;
    public ServerGroup group = null;
    public final TextView nameText;

    public GroupViewHolder(MultiRowAdapter parent,
                           View itemView) {
        super(itemView);
        this.parent = parent;
        itemView.setOnClickListener(this);
        nameText = itemView.findViewById(R.id.txt_service_name);
    }

    @Override
    public final void onClick(View v) {
        // Nothing happens while the parent adapter has no owner; the activity is reached through
        // the handler's target and then that callback's target.
        GroupClickHandler handler = (GroupClickHandler) parent.owner;
        if (handler != null) {
            ServerGroup selected = group;
            ArgCallback controller = (ArgCallback) handler.target;
            // group must be set by binding before a click; both preferences are written before
            // onGroupSelected runs.
            long groupId = selected.id;
            AppUtils.putBoolean(AppHelpers.loginKey("residential_selected"), false);
            AppUtils.putLong(AppHelpers.loginKey("last_group_id"), groupId);
            MainActivity activity = (MainActivity) controller.target;
            activity.onGroupSelected();
            PopupWindow popup = activity.countryPopup.popupWindow;
            if (popup != null)
                popup.dismiss();
        }
    }
}
