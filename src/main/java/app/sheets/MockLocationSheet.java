/*
 * Walks the user through enabling a mock location app in three steps. Step one advances to step
 * two. Step two goes on to step three when developer options are on; otherwise it opens
 * device-info settings. Step three opens developer settings. When the sheet resumes after that, it
 * checks whether mock location is available, shows the ok or fail layout, stores the result under
 * a login-scoped key and asks MainActivity to sync its switch. The returnedFromSettings flag
 * connects the click in onClick to the check in onResume.
 */
package app.sheets;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.core.AppHelpers;
import app.storage.AppUtils;

import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Service.MockLocationProvider;

public final class MockLocationSheet extends BaseSheetFragment implements View.OnClickListener {
    public LinearLayout enableLayout;
    public LinearLayout failLayout;
    public MainActivity host;
    public Button openMockAppButton;
    public LinearLayout okLayout;
    /**
     * Set only after the developer-settings activity has started. Nothing here resets it, so every
     * later resume repeats the availability check.
     */
    public Boolean returnedFromSettings = Boolean.FALSE;
    public LinearLayout stepOneLayout;
    public LinearLayout stepThreeLayout;
    public LinearLayout stepTwoLayout;
    public Button showStepTwoButton;
    public Button statusButton;

    @Override
    public final void onResume() {
        MainActivity host1;
        int i;
        boolean isMockAvailable;

        host1 = this.host;
        super.onResume();
        boolean _isDeveloperEnabled = false;
        // Any failure reading the setting counts as developer options being off.
        try {
            i = Settings.Global.getInt(this.requireActivity().getContentResolver(), "development_settings_enabled", 0);
        } catch (Exception unused) {
            i = 0;
        }
        if (i == 1) {
            _isDeveloperEnabled = true;
        }
        // The status button's label follows the current developer-options setting each time the
        // sheet resumes.
        if (_isDeveloperEnabled) {
            this.statusButton.setText(R.string.mock_location_btn_continue);
        } else {
            this.statusButton.setText(R.string.mock_location_btn_open);
        }
        if (this.returnedFromSettings) {
            try {
                isMockAvailable = MockLocationProvider.isMockAvailable(this.requireContext());
            } catch (Exception unused2) {
                isMockAvailable = false;
            }
            // Both branches hide the enable layout, show exactly one of the ok and fail layouts,
            // and write the matching flag before syncing the host's switch.
            if (isMockAvailable) {
                this.enableLayout.setVisibility(8);
                this.failLayout.setVisibility(8);
                this.okLayout.setVisibility(0);
                AppUtils.putBoolean(AppHelpers.loginKey("mock_location_enable"), true);
                host1.syncMockLocationSwitch();
            } else {
                this.enableLayout.setVisibility(8);
                this.okLayout.setVisibility(8);
                this.failLayout.setVisibility(0);
                AppUtils.putBoolean(AppHelpers.loginKey("mock_location_enable"), false);
                host1.syncMockLocationSwitch();
            }
        }
    }
    @Override
    public final void onClick(View view) {
        boolean isDeveloperEnabled = false;
        // These are separate if statements rather than else-if, but a view can match only one of
        // the buttons.
        if (view == this.showStepTwoButton) {
            this.stepOneLayout.setVisibility(8);
            this.stepTwoLayout.setVisibility(0);
        }
        if (view == this.statusButton) {
            boolean isDeveloperEnabledTwo = false;
            // If reading the setting fails, this stays false, and settings is opened instead of
            // moving to step three.
            try {
                if (Settings.Global.getInt(this.requireActivity().getContentResolver(),
                        "development_settings_enabled", 0) == 1) {
                    isDeveloperEnabled = true;
                }
                isDeveloperEnabledTwo = isDeveloperEnabled;
            } catch (Exception ex) {}
            if (isDeveloperEnabledTwo) {
                this.stepTwoLayout.setVisibility(8);
                this.stepThreeLayout.setVisibility(0);
            } else {
                try {
                    // The build_number key is passed both as a direct extra and inside a bundle
                    // under show_fragment_args.
                    Intent settingsIntent = new Intent("android.settings.DEVICE_INFO_SETTINGS");
                    Bundle settingsArgs = new Bundle();
                    settingsArgs.putString(":settings:fragment_args_key", "build_number");
                    settingsIntent.putExtra(":settings:fragment_args_key", "build_number");
                    settingsIntent.putExtra(":settings:show_fragment_args", settingsArgs);
                    this.startActivity(settingsIntent);
                } catch (Exception ex) {
                    // If the device-info screen cannot be started, the general settings screen is
                    // tried. A failure there is ignored and the sheet stays as it is.
                    try {
                        this.startActivity(new Intent("android.settings.SETTINGS"));
                    } catch (Exception ex2) {}
                }
            }
        }
        if (view == this.openMockAppButton) {
            try {
                Intent devIntent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                Bundle devArgs = new Bundle();
                devArgs.putString(":settings:fragment_args_key", "mock_location_app");
                devIntent.putExtra(":settings:fragment_args_key", "mock_location_app");
                devIntent.putExtra(":settings:show_fragment_args", devArgs);
                this.startActivity(devIntent);
                // Set only when startActivity did not throw, so onResume checks availability only
                // after developer settings actually opened.
                this.returnedFromSettings = Boolean.TRUE;
            } catch (Exception ex) {
                // If developer settings cannot be opened, the sheet returns to step two, where
                // developer options can be turned on.
                this.stepOneLayout.setVisibility(8);
                this.stepTwoLayout.setVisibility(0);
            }
        }
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_mock_gps, container, false);

        this.enableLayout = view.findViewById(R.id.linear_layout_enable);
        this.okLayout = view.findViewById(R.id.linear_layout_ok);
        this.failLayout = view.findViewById(R.id.linear_layout_fail);
        this.stepOneLayout = view.findViewById(R.id.linear_layout_1);
        this.stepTwoLayout = view.findViewById(R.id.linear_layout_2);
        this.stepThreeLayout = view.findViewById(R.id.linear_layout_3);
        this.showStepTwoButton = view.findViewById(R.id.btn_1);
        this.statusButton = view.findViewById(R.id.btn_2);
        this.openMockAppButton = view.findViewById(R.id.btn_3);
        this.showStepTwoButton.setOnClickListener(this);
        this.statusButton.setOnClickListener(this);
        this.openMockAppButton.setOnClickListener(this);
        // Only step one and the enable layout are made visible here. The other layouts keep the
        // visibility given in the layout file.
        this.stepOneLayout.setVisibility(0);
        this.enableLayout.setVisibility(0);
        return view.getRootView();
    }
}
