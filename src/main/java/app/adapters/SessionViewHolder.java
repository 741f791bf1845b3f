/*
 * Shows one session of the account sheet and confirms before removing it. The remove icon opens a
 * confirmation whose Remove button hands the sheet and the bound session to
 * DeviceRegisterListener; Cancel only closes the confirmation.
 */
package app.adapters;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvonia.vpn.client.R;

import app.model.Session;
import app.sheets.AccountSheet;
import app.sheets.DeviceRegisterListener;

/**
 * One device session on the account sheet. The remove icon asks first, then DeviceRegisterListener
 * removes the session.
 */
public final class SessionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final MultiRowAdapter adapter;
    public final TextView indexText;
    public final TextView nameText;
    public final ImageView removeIcon;
    public final View currentIndicator;
    public Session session;

    public SessionViewHolder(MultiRowAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        indexText = itemView.findViewById(R.id.txt_session_index);
        nameText = itemView.findViewById(R.id.txt_session_name);
        removeIcon = itemView.findViewById(R.id.img_session_remove);
        currentIndicator = itemView.findViewById(R.id.view_current_session);
        removeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        AccountSheet sheet = (AccountSheet) adapter.owner;
        // isAdded is checked because requireContext throws once the sheet is detached, for
        // instance on a tap racing the sheet's dismissal.
        if (session == null || sheet == null || !sheet.isAdded()) {
            return;
        }
        // The session is captured into the listener when the confirmation opens, so rebinding this
        // row afterwards does not change which session gets removed.
        new AlertDialog.Builder(sheet.requireContext())
                .setMessage("Remove the session \"" + session.name + "\"?")
                .setPositiveButton("Remove", new DeviceRegisterListener(sheet, session))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
