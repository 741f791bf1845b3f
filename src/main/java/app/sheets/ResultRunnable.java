/*
 * Ends a session removal on the AccountSheet held by the given KeyBuilder. Kind 0 only dismisses
 * the loading dialog; any other kind also shows a failure toast.
 */
package app.sheets;

import android.widget.Toast;

import app.core.KeyBuilder;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final KeyBuilder callback;

    public ResultRunnable(KeyBuilder keyBuilder, int n) {
        this.kind = n;
        this.callback = keyBuilder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((AccountSheet)this.callback.owner).dismissLoadingDialog();
                return;
            }
            default: {
                final AccountSheet accountSheet = (AccountSheet)this.callback.owner;
                accountSheet.dismissLoadingDialog();
                // requireContext throws if the sheet is no longer attached.
                Toast.makeText(accountSheet.requireContext(), "Failed to remove session", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
