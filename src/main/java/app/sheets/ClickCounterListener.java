/*
 * Counts taps on two AccountSheet fields to set a stored debug flag. Kind 0 (username) only raises
 * clickCount, and any other kind (expiry date) checks both counts before raising debugTapCount.
 */
package app.sheets;

import android.view.View;
import android.widget.Toast;

import app.storage.AppUtils;

public final class ClickCounterListener implements View.OnClickListener {
    public final int kind;
    public final AccountSheet fragment;

    public ClickCounterListener(AccountSheet accountSheet, int n) {
        this.kind = n;
        this.fragment = accountSheet;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ++this.fragment.clickCount;
                return;
            default: {
                // Enough taps on both fields turn on debug mode
                AccountSheet fragment = this.fragment;
                // The check runs before the increment, so the twelfth expiry tap after eleven or
                // more username taps is the first that can succeed; once the flag is stored, no
                // further toast appears.
                if (fragment.clickCount > 10 && fragment.debugTapCount > 10 && !AppUtils.getBoolean2("is_debug_mode_280", false)) {
                    AppUtils.putBoolean("is_debug_mode_280", true);
                    Toast.makeText(fragment.getActivity(), "Debug mode has been enabled.", Toast.LENGTH_LONG).show();
                }
                ++fragment.debugTapCount;
                return;
            }
        }
    }
}
