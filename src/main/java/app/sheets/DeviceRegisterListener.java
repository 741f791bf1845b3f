/*
 * Button handler for a dialog that removes a session from AccountSheet. If the sheet is still
 * attached, it shows a non-cancelable "Please wait" dialog, stored in the sheet's loadingDialog.
 * Then, but only inside a BaseVpnActivity, it asks ApiHolder to remove that session's device
 * token, sending the stored credentials with the session name and id. A KeyBuilder carries the
 * sheet and the session to the completion path.
 */
package app.sheets;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanvonia.vpn.client.Api.ApiHolder;

import app.activity.BaseVpnActivity;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import app.model.Session;

public final class DeviceRegisterListener implements DialogInterface.OnClickListener {
    public final AccountSheet fragment;
    public final Session item;

    public DeviceRegisterListener(AccountSheet fragment, Session item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AccountSheet fragment = this.fragment;
        if (fragment.isAdded()) {
            fragment.loadingDialog = new ProgressDialog(fragment.getActivity());
            fragment.loadingDialog.setTitle("");
            fragment.loadingDialog.setMessage("Please wait...");
            fragment.loadingDialog.setIndeterminate(true);
            fragment.loadingDialog.setCancelable(false);
            fragment.loadingDialog.show();
            if (fragment.getActivity() instanceof BaseVpnActivity) {
                ApiHolder.instance.removeDeviceToken(AppHelpers.getUsername(), AppHelpers.getPassword(), this.item.name, this.item.id, new KeyBuilder(fragment, this.item, 17, false));
            }
        }
    }
}
