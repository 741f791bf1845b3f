/*
 * Bottom sheet that confirms logout. Cancel dismisses it. Accept resets the country refresher,
 * logs out, starts the splash screen and finishes the host.
 */
package app.sheets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.core.AppHelpers;
import app.probe.CountryRefresher;

import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.R;

public class LogoutSheet extends BaseSheetFragment implements View.OnClickListener {
    public Button acceptButton;
    public Button cancelButton;
    public MainActivity host;

    @Override
    public final void onStart() {
        super.onStart();
        // Initial focus goes to cancel rather than accept.
        this.cancelButton.requestFocus();
    }

    @Override
    public final void onClick(View view) {
        if (view == this.cancelButton) {
            this.dismiss();
        } else if (view == this.acceptButton) {
            // State is cleared before navigating, so logout happens even when host is null and no
            // activity is started.
            CountryRefresher.INSTANCE.reset();
            AppHelpers.logout();
            if (this.host != null) {
                this.host.startActivity(new Intent(this.host, SplashActivity.class));
                // Finishing the host removes it from the back stack, so pressing back on the
                // splash screen cannot return to it.
                this.host.finish();
            }
        }
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_logout, container, false);

        this.cancelButton = view.findViewById(R.id.btn_cancel);
        this.acceptButton = view.findViewById(R.id.btn_accept);
        this.cancelButton.setOnClickListener(this);
        this.acceptButton.setOnClickListener(this);
        return view.getRootView();
    }
}
