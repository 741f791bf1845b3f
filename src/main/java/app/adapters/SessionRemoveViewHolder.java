/*
 * Removes the tapped session through the API, using the credentials and result callback held by
 * the owning session dialog. Only the remove icon listens for taps, and the bound session is set
 * by MultiRowAdapter's removal branch.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.R;

import app.model.Session;
import dialogs.SessionDialog;

/**
 * One session in the login sheet's "too many devices" list. Tapping it removes that session with
 * the credentials being logged in; the dialog's action takes the answer.
 */
public final class SessionRemoveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final MultiRowAdapter adapter;
    public final TextView nameText;
    public Session session;

    public SessionRemoveViewHolder(MultiRowAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        nameText = itemView.findViewById(R.id.txt_session_name);
        itemView.findViewById(R.id.img_session_remove).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        SessionDialog dialog = (SessionDialog) adapter.owner;
        // Nothing is sent for an unbound row, for a dialog already closed, or for one no longer
        // attached to an activity.
        if (session == null || dialog.closed || dialog.activity() == null) {
            return;
        }
        ApiHolder.instance.removeDeviceToken(dialog.username, dialog.password, session.name, session.id, dialog.action);
    }
}
