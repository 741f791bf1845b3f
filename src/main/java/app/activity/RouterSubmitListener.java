/*
 * Closes the input dialog and shows the router sheet under a fixed tag, unless a sheet with that
 * tag is already present.
 */
package app.activity;

import android.content.DialogInterface;

import app.sheets.RouterSheet;

/**
 * SUBMIT of the input dialog: opens the content-blocking sheet (RouterSheet), once.
 */
public final class RouterSubmitListener implements DialogInterface.OnClickListener {
    public final BaseVpnActivity activity;
    public final AsnInput input;

    public RouterSubmitListener(BaseVpnActivity activity, AsnInput input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.dismissAlertDialog();
        // A fragment already found under the tag blocks a second show, for example after a quick
        // second tap on SUBMIT.
        if (activity.getSupportFragmentManager().findFragmentByTag("router_dialog_fragment") == null) {
            new RouterSheet().show(activity.getSupportFragmentManager(), "router_dialog_fragment");
        }
    }
}
