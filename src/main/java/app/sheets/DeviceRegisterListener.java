package app.sheets;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanvonia.vpn.client.Api.ApiHolder;

import app.activity.BaseVpnActivity;
import app.core.AppHelpers;
import app.core.KeyBuilder;
import app.model.ServerEntry;

/**
 * Dialog button that removes the item's device token. A blocking progress dialog is shown while
 * the request runs.
 */
public final class DeviceRegisterListener implements DialogInterface.OnClickListener {
    public final AccountSheet fragment;
    public final ServerEntry item;

    public DeviceRegisterListener(AccountSheet fragment, ServerEntry item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AccountSheet fragment = this.fragment;
        if (fragment.s()) {
            // Stored on the sheet so dismissLoadingDialog can close it later.
            fragment.loadingDialog = new ProgressDialog(fragment.l());
            fragment.loadingDialog.setTitle("");
            fragment.loadingDialog.setMessage("Please wait...");
            fragment.loadingDialog.setIndeterminate(true);
            // The user cannot cancel it; dismissLoadingDialog closes it.
            fragment.loadingDialog.setCancelable(false);
            fragment.loadingDialog.show();
            // The removal request is sent only when the host is a BaseVpnActivity.
            if (fragment.l() instanceof BaseVpnActivity) {
                ApiHolder.manager.removeDeviceToken(AppHelpers.getUsername(), AppHelpers.getPassword(), this.item.deviceToken, this.item.deviceId, new KeyBuilder(fragment, this.item, 17, false));
            }
        }
    }
}
