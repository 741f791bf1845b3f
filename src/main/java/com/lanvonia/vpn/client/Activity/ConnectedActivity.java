/*
 * Shows the screen for an active session and keeps it in step with the VPN service and
 * ResidentialManager. onCreate binds the views and picks the artwork inside the disconnect button
 * from App.performanceTier. onResume registers statusListener and the connection monitor's
 * runnable, re-syncs the drawer switches and starts a login; onPause removes both registrations.
 * updateVpnState receives state codes: 4082 fills in the selected location, the elapsed time and
 * the debug server link, 4086 stops the timer, and 4081 goes to MainActivity. resumed2 and
 * stateReceived together decide when refreshTrafficChip may touch the chip, and the switches write
 * settings and send intents to KillSwitchVpnService.
 */
package com.lanvonia.vpn.client.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.RenderMode;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.caverock.androidsvg.SVGImageView;
import com.lanvonia.vpn.client.Api.VpnSessionManager;
import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Residential.ResidentialManager;
import com.lanvonia.vpn.client.Service.KillSwitchVpnService;
import com.lanvonia.vpn.client.Ui.ResidentialTrafficChip;
import com.lanvonia.vpn.client.Ui.RunningTimeTextView;

import app.activity.BaseVpnActivity;
import activity.ServerLinkListener;
import app.adapters.ConnectivityAdapter;
import app.callbacks.MultiDispatcher;
import app.config.ConfigStore;
import app.core.AppHelpers;
import app.drawer.DrawerStateListener;
import listeners.DefaultStatusListener;
import listeners.ResidentialStateListener;
import app.probe.ChipStateNames;
import app.residential.ButtonStateController;
import app.residential.TrafficQuota;
import app.model.ServerEntry;
import app.sheets.AccountSheet;
import app.sheets.MultiActionClickListener;
import app.sheets.PerAppSheet;
import app.storage.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ConnectedActivity extends BaseVpnActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The same final instance is added to ResidentialManager.INSTANCE.observers in onResume and
     * removed in onPause, so the removal finds the exact object that was added.
     */
    public final ResidentialStateListener statusListener = new ResidentialStateListener(1, this);
    public DrawerLayout drawerLayout;
    public LinearLayout settingsButton;
    public SwitchCompat killSwitchToggle;
    public SwitchCompat perAppToggle;
    public TextView statusText;
    public LinearLayout disconnectButton;
    public LinearLayout shareButton;
    public TextView serverLinkText;
    public TextView selectedCountryText;
    public ImageView electricIcon;
    public SVGImageView countryFlagView;
    public RunningTimeTextView durationView;
    public Button connectivityTestButton;
    public ButtonStateController connectionMonitor;
    public ResidentialTrafficChip trafficChip;
    /**
     * True only from the end of onResume until onPause; while it is false, refreshTrafficChip does
     * nothing and updateVpnState reports the screen as not visible.
     */
    public boolean resumed2;
    /**
     * Cleared on every resume and pause and set by updateVpnState, so the chip is refreshed only
     * after a state has arrived for the current visible period.
     */
    public boolean stateReceived;
    /**
     * Passed to trafficChip.setEntryMode on resume and then reset to 2, so an entry mode of 1
     * taken from the launch intent applies to the first resume only.
     */
    public int homeEntryMode = 2;

    /**
     * Used as the case label for a performanceTier of 0 in onCreate's switch.
     */
    public static final int stateNone = 0;

    /**
     * Scales by the display density and truncates with the int cast; for example, 126 dp at
     * density 2.0 gives 252 px and at density 1.5 gives 189 px.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Needs all three gates: the chip exists, the screen is resumed and a state has been received.
     * The quota is the manager's summary only while isNetworkCurrent() is true, and unknownQuota()
     * otherwise. Because resumed2 is already known to be true here, the active flag passed to the
     * chip equals isVpnArmed().
     */
    public final void refreshTrafficChip() {
        if (trafficChip == null || !resumed2 || !stateReceived) return;
        ResidentialManager residentialManager = ResidentialManager.INSTANCE;
        TrafficQuota quota = residentialManager.isNetworkCurrent() ? residentialManager.getSummary() : TrafficQuota.unknownQuota();
        trafficChip.updateTraffic(quota, resumed2 && isVpnArmed());
    }

    /**
     * Handles the drawer menu items. A sheet is shown only if no fragment with its tag is already
     * attached, so repeated taps do not stack copies.
     */
    public void OnMenuClicked(View view) {
        if (view.getId() == R.id.nav_router) {
            showInputDialog();
        } else if (view.getId() == R.id.nav_perapp) {
            if (getSupportFragmentManager().findFragmentByTag("per_app_dialog_fragment") == null)
                new PerAppSheet().show(getSupportFragmentManager(), "per_app_dialog_fragment");
        } else if (view.getId() == R.id.nav_state) {
            if (getSupportFragmentManager().findFragmentByTag("state_dialog_fragment") == null)
                new AccountSheet().show(getSupportFragmentManager(), "state_dialog_fragment");
        }
        // Runs for every id, including ones that match none of the branches above, so any menu
        // click closes the drawers.
        drawerLayout.closeDrawers();
    }

    @Override
    public final void onBackPressed() {
        // Back uses the default handling only when neither drawer is open; otherwise it closes
        // the drawers.
        if (!drawerLayout.isDrawerOpen(Gravity.START) && !drawerLayout.isDrawerOpen(Gravity.END)) {
            super.onBackPressed();
        } else {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == settingsButton) {
            drawerLayout.openDrawer(Gravity.START);
            // Focus moves to the nav_state item only when the layout contains the kill-switch
            // switch.
            if (findViewById(R.id.switch_kill_switch) != null) {
                focusForTv(findViewById(R.id.nav_state));
            }
        }
        if (view == disconnectButton) {
            handleServiceState();
        }
        // Clicks are ignored while the monitor's state has waitingForInternet set. Otherwise the
        // four fixed addresses become the adapter's items inside an inflated dialog view.
        if (view == connectivityTestButton && !connectionMonitor.state.waitingForInternet) {
            ArrayList<String> list = new ArrayList<String>();
            list.add("https://www.google.com");
            list.add("https://www.youtube.com");
            list.add("https://www.instagram.com");
            list.add("https://www.telegram.org");
            View inflatedView = getLayoutInflater().inflate(R.layout.connectivity_dialog, null);
            RecyclerView recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycler_connectivity);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            ConnectivityAdapter adapter = new ConnectivityAdapter();
            adapter.items = list;
            recyclerView.setAdapter(adapter);
            showAlertDialog(new AlertDialog.Builder(this).setCancelable(true).setView(inflatedView).setPositiveButton("OK", new MultiActionClickListener(1, this)).create());
        }
        // finish() follows the launch, so Back from ProxyShareActivity does not come back to this
        // instance.
        if (view == this.shareButton) {
            startActivity(new Intent(this, ProxyShareActivity.class));
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);

        ((TextView) findViewById(R.id.txt_version)).setText("3.3.36");

        // Display stored username
        ((TextView) findViewById(R.id.txt_username_nav)).setText(AppHelpers.getUsername());

        this.serverLinkText = (TextView) findViewById(R.id.txt_server_link);
        this.shareButton = (LinearLayout) findViewById(R.id.btn_share);
        this.connectivityTestButton = (Button) findViewById(R.id.btn_test);
        // Only wraps the test button here; its listener is added in onResume and removed in
        // onPause.
        this.connectionMonitor = new ButtonStateController(connectivityTestButton);
        this.killSwitchToggle = (SwitchCompat) findViewById(R.id.switch_kill_switch);
        this.perAppToggle = (SwitchCompat) findViewById(R.id.sw_perapp);
        this.disconnectButton = (LinearLayout) findViewById(R.id.linear_disconnect);
        this.statusText = (TextView) findViewById(R.id.txt_status);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.countryFlagView = (SVGImageView) findViewById(R.id.img_country_flag);
        this.electricIcon = (ImageView) findViewById(R.id.img_electric);
        this.selectedCountryText = (TextView) findViewById(R.id.txt_selected_country);
        this.durationView = (RunningTimeTextView) findViewById(R.id.txt_duration);

        this.settingsButton = (LinearLayout) findViewById(R.id.linear_layout_settings);
        this.settingsButton.setOnClickListener(this);
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        this.disconnectButton.setOnClickListener(this);
        // The stored value is applied before the listener is attached, so setting up the switch
        // does not call onCheckedChanged, save the setting or start the service.
        this.killSwitchToggle.setChecked(AppHelpers.isKillSwitchEnabled());
        this.killSwitchToggle.setOnCheckedChangeListener(this);
        // The per-app switch is optional in the layout, so it is set up only when the view exists.
        if (perAppToggle != null) {
            this.perAppToggle.setChecked(AppHelpers.isPerAppEnabled());
            this.perAppToggle.setOnCheckedChangeListener(this);
        }

        this.drawerLayout.addDrawerListener(new DrawerStateListener(this, 1));

        focusForTv(disconnectButton);
        this.trafficChip = (ResidentialTrafficChip) findViewById(R.id.residential_traffic_chip);
        // The extra is honoured only on a fresh create, so a recreation from saved state keeps the
        // default mode of 2. It is then removed, so later reads of getIntent() no longer see it.
        if (savedInstanceState == null && "new_connection".equals(getIntent().getStringExtra("residential_home_entry"))) {
            homeEntryMode = 1; // fresh entry right after a new connection
        }
        getIntent().removeExtra("residential_home_entry");

        // Tier 1 gets a static 126×126 dp image, and any tier other than 0 or 1 gets a 130×126 dp
        // Lottie animation; either view is added as a child of the disconnect button.
        switch (App.performanceTier) {
            case stateNone:
                throw null;
            case 1:
                int width2 = dpToPx(126);
                int height2 = dpToPx(126);
                ImageView shuttleImage = new ImageView(this);
                shuttleImage.setLayoutParams(new LinearLayout.LayoutParams(width2, height2));
                shuttleImage.setImageResource(R.drawable.img_shuttle_on);
                disconnectButton.addView(shuttleImage);
                break;
            default:
                int width = dpToPx(130);
                int height = dpToPx(126);
                LottieAnimationView lottie = new LottieAnimationView(this);
                lottie.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                lottie.setRenderMode(RenderMode.HARDWARE);
                // REVERSE combined with INFINITE plays the animation forward and then backward
                // without end.
                lottie.setRepeatMode(LottieDrawable.REVERSE);
                lottie.setRepeatCount(LottieDrawable.INFINITE);
                lottie.setAnimation(R.raw.animation);
                lottie.playAnimation();
                disconnectButton.addView(lottie);
                break;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // D-pad right or left, with the matching START or END drawer open, closes the drawers and
        // consumes the key. All other keys use the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT || !drawerLayout.isDrawerOpen(Gravity.END)) {
            return super.onKeyDown(keyCode, keyEvent);
        } else {
            drawerLayout.closeDrawers();
            return true;
        }
    }

    @Override
    public final void onPause() {
        // Both flags are cleared first, so any chip refresh during the rest of teardown returns
        // early.
        App.logKillSwitch("Residential Home lifecycle: pause screen=" + System.identityHashCode(this));
        resumed2 = false;
        stateReceived = false;
        // Resets the chip to mode 2, the same value homeEntryMode falls back to after a resume.
        trafficChip.setEntryMode(2);
        ResidentialManager.INSTANCE.observers.remove(statusListener);
        ResidentialManager.INSTANCE.onVisibilityChanged(this, false);
        // Reverses the three monitor steps in onResume. lastUpdateTime is increased by one here as
        // well as there.
        connectionMonitor.isUpdating = false;
        connectionMonitor.lastUpdateTime += 1L;
        connectionMonitor.state.listeners.remove(connectionMonitor.updateRunnable);
        super.onPause();
    }

    @Override
    public final void onResume() {
        App.logKillSwitch("Residential Home lifecycle: resume entry=" + ChipStateNames.describe(homeEntryMode) + " screen=" + System.identityHashCode(this));
        // Cleared before super.onResume(), so the chip waits for a state that arrives during this
        // resume.
        stateReceived = false;
        trafficChip.setEntryMode(homeEntryMode);
        // Reset right after use, so a later pause and resume does not repeat the fresh-entry mode.
        homeEntryMode = 2;
        super.onResume();
        // Turns updating on, adds the runnable to the state's listeners and updates the button
        // once at once, instead of waiting for the next state change.
        connectionMonitor.isUpdating = true;
        connectionMonitor.lastUpdateTime += 1L;
        connectionMonitor.state.listeners.add(connectionMonitor.updateRunnable);
        connectionMonitor.updateButton();
        // Re-sync the switches with the stored settings without triggering their listeners.
        if (this.killSwitchToggle != null) {
            this.killSwitchToggle.setOnCheckedChangeListener(null);
            this.killSwitchToggle.setChecked(AppHelpers.isKillSwitchEnabled());
            this.killSwitchToggle.setOnCheckedChangeListener(this);
        }
        if (this.perAppToggle != null) {
            this.perAppToggle.setOnCheckedChangeListener(null);
            this.perAppToggle.setChecked(AppHelpers.isPerAppEnabled());
            this.perAppToggle.setOnCheckedChangeListener(this);
        }
        // Focus goes back to the disconnect button on every resume.
        disconnectButton.requestFocus();

        // Set only after the switches are synced, so a refresh started from here sees fully
        // prepared views.
        resumed2 = true;
        ResidentialManager.INSTANCE.observers.add(statusListener);
        // Visibility is reported as true only when the VPN is armed; otherwise the false value
        // sent in onPause still stands.
        if (isVpnArmed()) ResidentialManager.INSTANCE.onVisibilityChanged(this, true);
        // Has an effect only if updateVpnState already ran during this resume, because
        // stateReceived was cleared at the start of the method.
        refreshTrafficChip();

        VpnSessionManager api = ApiHolder.instance;
        // reconnectPending on the shared ApiHolder.instance is set before the login call is made.
        api.reconnectPending.set(true);
        api.login(new DefaultStatusListener(8), true);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        App.logKillSwitch("Residential Home lifecycle: focus=" + hasFocus + " screen=" + System.identityHashCode(this));
    }

    /**
     * Called if the VPN state changes
     *
     * @param state VPN state
     */
    @Override
    public final void updateVpnState(int state) {
        // Lets refreshTrafficChip pass its stateReceived gate from now on.
        stateReceived = true;
        // For example, state 4086 gives false even if the VPN is armed, so the manager is told the
        // screen is not visible and the chip is updated right here with false.
        boolean armed = state == 4082 && isVpnArmed();
        ResidentialManager.INSTANCE.onVisibilityChanged(this, resumed2 && armed);
        // The not-armed path updates the chip directly and skips the resumed2 gate. The armed path
        // goes through refreshTrafficChip, which still needs resumed2.
        if (trafficChip != null && !armed) {
            ResidentialManager residentialManager = ResidentialManager.INSTANCE;
            trafficChip.updateTraffic(residentialManager.isNetworkCurrent() ? residentialManager.getSummary() : TrafficQuota.unknownQuota(), false);
        } else {
            refreshTrafficChip();
        }

        if (state == 4082) {

            // createSession() returns null when the dispatcher cannot be built; this screen then
            // hands over to SplashActivity and finishes.
            MultiDispatcher session = App.createSession();
            if (session == null) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            } else {
                // The share and test buttons get their click listeners here, not in onCreate.
                shareButton.setOnClickListener(this);
                connectivityTestButton.setOnClickListener(this);
                // There are three display cases. A residential selection reads the stored country
                // code under the login key and shows its English name through a Locale with no
                // language; for example, "DE" shows "Germany". Otherwise, a group with a saved
                // server id other than -1 shows that server, and if no other case applies the
                // screen shows the fastest option with the electric icon.
                if (AppHelpers.isResidentialSelected()) {
                    String resiId = AppUtils.getString3(AppHelpers.loginKey("residential_country"), "");
                    selectedCountryText.setText(new Locale("", resiId).getDisplayCountry(Locale.ENGLISH));
                    countryFlagView.setImageAsset(app.adapters.FlagLoadTask.assetPath(getBaseContext(), resiId));
                    countryFlagView.setVisibility(View.VISIBLE);
                    electricIcon.setVisibility(View.GONE);
                } else if (session.selectFastestGroup() != null && AppHelpers.getGroupLastServerId(session.selectFastestGroup()) != -1L) {
                    ServerEntry server = session.findServerById(AppHelpers.getGroupLastServerId(session.selectFastestGroup()));
                    // If the saved id no longer matches a server, the name and flag keep whatever
                    // they showed before.
                    if (server != null) {
                        selectedCountryText.setText(server.name);
                        countryFlagView.setImageAsset(app.adapters.FlagLoadTask.assetPath(getBaseContext(), server.countryCode));
                        countryFlagView.setVisibility(View.VISIBLE);
                        electricIcon.setVisibility(View.GONE);
                    }
                } else {
                    selectedCountryText.setText("Fastest Connection");
                    countryFlagView.setVisibility(View.GONE);
                    electricIcon.setVisibility(View.VISIBLE);
                }
                try {
                    if (vpnService != null) {
                        // The timer runs only for a positive start time; 0 or a negative value
                        // shows zeros, while restartTicking is still called.
                        durationView.startTimeMillis = vpnService.getStartTimeMillis();
                        durationView.running = durationView.startTimeMillis > 0;
                        durationView.setVisibility(View.VISIBLE);
                        if (durationView.running) {
                            durationView.setText(RunningTimeTextView.formatElapsed(durationView.startTimeMillis));
                        } else {
                            durationView.setText("00:00:00");
                        }
                        durationView.restartTicking();
                    }
                } catch (RemoteException ignored) {
                }
            }

            // Runs for every 4082 state, including the case above where no session could be built.
            boolean debugMode = AppUtils.getBoolean2("is_debug_mode_280", false);
            if (debugMode) {
                serverLinkText.setVisibility(View.VISIBLE);
                // Stays empty if the service is missing or the call fails, and the listener
                // receives the same string that is shown.
                String fullAddress = "";
                if (vpnService != null) {
                    try {
                        fullAddress = vpnService.getServerLink();
                    } catch (RemoteException e) {
                        App.logKillSwitch("Unable to read connected server link: " + e);
                    }
                }
                serverLinkText.setText(fullAddress);
                serverLinkText.setOnClickListener(new ServerLinkListener(this, fullAddress));
            } else {
                serverLinkText.setVisibility(View.GONE);
                // The listener is cleared along with hiding the view, so a hidden view no longer
                // keeps an earlier link.
                serverLinkText.setOnClickListener(null);
            }

        } else if (state == 4086) {

            // Stops the timer by clearing running and removing the pending tick from its handler.
            durationView.running = false;
            durationView.handler.removeCallbacks(durationView.tickRunnable);
            statusText.setText("Disconnecting");
        } else if (state == 4081) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == killSwitchToggle) {
            AppHelpers.setKillSwitchEnabled(isChecked);
            // Turning the switch on also sets the primed flag; turning it off leaves that flag
            // unchanged.
            if (isChecked) AppHelpers.setKillSwitchPrimed(true);
            // Sync the watchdog service with the toggle.
            Intent intent = new Intent(this, KillSwitchVpnService.class);
            if (isChecked) {
                intent.setAction("ACTION_SET_ARMED");
                intent.putExtra("EXTRA_ARMED", true);
                intent.putExtra("EXTRA_PRIMARY_CONNECTED", true);
            } else {
                intent.setAction("ACTION_DISABLE");
            }
            // A RuntimeException from startService, such as Android's IllegalStateException when a
            // service cannot be started from the background, is logged. The stored setting stays
            // changed even when the service start fails.
            try {
                startService(intent);
            } catch (RuntimeException error) {
                App.logKillSwitch("Unable to sync Kill Switch watchdog from connected UI: " + error);
            }
        } else if (buttonView == perAppToggle) {
            // Saved under a key specific to the login, then applied through ConfigStore.
            AppUtils.putBoolean(AppHelpers.loginKey("per_app_enable"), isChecked);
            ConfigStore.applyPerAppSetting(this);
        }
    }
}
