/*
 * Dialog click handler that chooses its action from actionCode. target must be the type that code
 * expects, or the cast throws a ClassCastException.
 */
package app.sheets;

import android.app.Dialog;
import android.content.DialogInterface;

import com.lanvonia.vpn.client.Activity.ConnectedActivity;
import com.lanvonia.vpn.client.Activity.MainActivity;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final int actionCode;
    public final Object target;

    public MultiActionClickListener(int actionCode, Object target) {
        this.actionCode = actionCode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.actionCode) {
            case 0:
                PurchaseSheet purchaseSheet = (PurchaseSheet) this.target;
                // Only a dialog that is showing gets dismissed, so a click when none is open does
                // nothing.
                Dialog dialogSheet = purchaseSheet.currentDialog;

                if (dialogSheet != null && dialogSheet.isShowing()) {
                    purchaseSheet.currentDialog.dismiss();
                }
                break;
            case 1:
                ConnectedActivity connectedActivity = (ConnectedActivity) this.target;
                connectedActivity.dismissAlertDialog();

                break;
            // Any code other than 0 or 1 dismisses the clicked dialog and asks MainActivity to
            // request location permission.
            default:
                dialog.dismiss();
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.requestLocationPermission();
                break;
        }
    }
}
