/*
 * Runs the main screen of the VPN client. It binds the layout views, restores the switches from
 * per-login preferences and routes clicks and toggles to storage, bottom sheets, a group popup or
 * the start of a connection. setupViews builds the screen from the session that App.createSession
 * returns. refreshCountryDialog runs setupViews again when the stored login data changes while the
 * screen is resumed. onResume registers two observers and asks for a fresh login, and onPause
 * removes both observers, so they only get updates while the screen is visible. updateVpnState
 * turns state codes into status text, progress dialogs or a move to ConnectedActivity, and the
 * kill switch toggle must pass VpnService consent before armKillSwitch arms KillSwitchVpnService.
 */
package com.lanvonia.vpn.client.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import app.adapters.FlagLoadTask;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.activity.ActivityObserver;
import app.activity.BaseVpnActivity;
import app.activity.PermissionRationaleListener;
import app.adapters.MultiRowAdapter;
import app.callbacks.MultiDispatcher;
import androidx.core.app.ActivityCompat;
import app.config.ConfigCallback;
import app.core.AppHelpers;
import app.drawer.DrawerStateListener;
import app.events.ArgCallback;
import app.garderio.ErrorFormatter;
import listeners.DefaultStatusListener;
import app.messaging.CacheEntry;
import app.model.ServerCatalog;
import app.model.ServerEntry;
import app.model.ServerEndpoint;
import app.model.ServerGroup;
import app.tracking.ConnectionTracker;
import androidx.core.content.ContextCompat;
import app.popup.CountryPopup;
import app.popup.PopupDismissListener;
import app.probe.CountryRefresher;
import app.selection.SelectionCallback;
import app.sheets.AccountSheet;
import app.sheets.CountrySelectSheet;
import app.sheets.LogoutSheet;
import app.sheets.MockLocationSheet;
import app.sheets.MultiActionClickListener;
import app.sheets.PerAppSheet;
import app.storage.AppUtils;
import app.config.ConfigStore;
import app.touch.TouchListener;
import app.ui.ResultTarget;

import com.caverock.androidsvg.SVGImageView;
import com.lanvonia.vpn.client.Api.VpnSessionManager;
import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.Api.MeasuredValue;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Residential.ResidentialManager;
import com.lanvonia.vpn.client.Residential.ResidentialSubscription;
import com.lanvonia.vpn.client.Service.KillSwitchVpnService;
import com.lanvonia.vpn.client.Service.MockLocationProvider;

import java.util.Objects;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * The activity is its own click listener and checked-change listener, so onClick and
 * onCheckedChanged tell the source apart by comparing the passed view with the view fields below.
 */
public class MainActivity extends BaseVpnActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public static final int INITIAL_STATE = 0;
    /**
     * Request code that links the location permission prompt to its handling in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;
    /**
     * Request code for the system VPN consent screen started from onCheckedChanged;
     * onActivityResult handles only this code and passes any other code to the superclass.
     */
    private static final int REQUEST_KILL_SWITCH_VPN_PERMISSION = 1002;
    public TextView statusText;
    public TextView selectedCountryText;
    public SVGImageView selectedCountryFlag;
    public ImageView electricIcon;
    public LinearLayout settingsLayout;
    public LinearLayout countryLayout;
    public ImageButton connectButton;
    public SwitchCompat smartIpSwitch;
    public RelativeLayout mockGpsWrapper;
    public SwitchCompat mockGpsSwitch;
    public SwitchCompat periodicTestSwitch;
    public SwitchCompat perAppSwitch;
    public SwitchCompat killSwitchToggle;
    public TextView usernameText;
    public DrawerLayout drawerLayout;
    public LinearLayout groupLayout;
    public TextView selectedGroupText;

    /**
     * Replaced on every setupViews call. Callers check isShowing and a non-null popupWindow before
     * dismissing, so onPause, dismissPopups and refreshCountryDialog also work when the popup was
     * never opened.
     */
    public CountryPopup countryPopup;
    /**
     * Set in onResume after the session check and cleared in onPause. refreshCountryDialog does
     * nothing while this is false.
     */
    public boolean isResumed;
    /**
     * Null means setupViews found no session and sent the user to SplashActivity; onResume then
     * returns right after syncing the mock GPS switch.
     */
    public MultiDispatcher serverList;
    /**
     * Login data captured by setupViews. refreshCountryDialog compares it with the current value,
     * and onClick gives it to a new country sheet as pendingLoginData.
     */
    public String loginData;

    /**
     * Added to listener lists in onResume and removed in onPause: the first goes on the session
     * manager's serverListObservers, the second on ResidentialManager's observers.
     */
    public final ActivityObserver vpnListener = new ActivityObserver(this, 1);
    public final ActivityObserver stateListener = new ActivityObserver(this, 0);

    /**
     * Every view field is bound before setupViews runs, because setupViews dereferences them and
     * may finish the activity at once when there is no session.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ((TextView) findViewById(R.id.txt_version)).setText("3.3.36");
        this.usernameText = (TextView) findViewById(R.id.txt_username_nav);
        this.connectButton = (ImageButton) findViewById(R.id.btn_connect);
        this.statusText = (TextView) findViewById(R.id.txt_status);
        this.settingsLayout = (LinearLayout) findViewById(R.id.linear_layout_settings);
        this.smartIpSwitch = (SwitchCompat) findViewById(R.id.switch_smart_ip);
        this.mockGpsWrapper = (RelativeLayout) findViewById(R.id.switch_mock_gps_wrapper);
        this.mockGpsSwitch = (SwitchCompat) findViewById(R.id.switch_mock_gps);
        this.periodicTestSwitch = (SwitchCompat) findViewById(R.id.switch_periodically_test);
        this.perAppSwitch = (SwitchCompat) findViewById(R.id.sw_perapp);
        this.killSwitchToggle = (SwitchCompat) findViewById(R.id.switch_kill_switch);
        this.countryLayout = (LinearLayout) findViewById(R.id.linear_layout_Country);
        this.selectedCountryText = (TextView) findViewById(R.id.txt_selected_country);
        this.selectedCountryFlag = (SVGImageView) findViewById(R.id.img_selected_country_flag);
        this.electricIcon = (ImageView) findViewById(R.id.img_electric);
        this.groupLayout = (LinearLayout) findViewById(R.id.linear_layout_group);
        this.selectedGroupText = (TextView) findViewById(R.id.txt_selected_group);
        this.setupViews();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs before the session check, so the switch matches permission changes made outside the
        // app even when the screen is about to be redirected.
        syncMockLocationSwitch();
        if (serverList == null) {
            return;
        }
        CountryRefresher.INSTANCE.scheduleNext();
        isResumed = true;
        VpnSessionManager api = ApiHolder.instance;
        // Registration here is paired with removal in onPause, so the observers are only attached
        // while the activity is in the foreground.
        api.serverListObservers.add(vpnListener);
        ResidentialManager.INSTANCE.observers.add(stateListener);
        refreshCountryDialog();
        // The pending reconnect flag is set before the login request goes out.
        api.reconnectPending.set(true);
        api.login(new DefaultStatusListener(8), true);
        ConfigStore.load();
        // A stored purchase time of zero or less never skips the fetch. Example: a time of
        // 1,000,000 ms with the clock at 8,300,000 ms gives 8,200,000 < 8,300,000, so the method
        // returns without fetching.
        String u = AppHelpers.getUsername();
        // Skip the fetch when the last purchase is more than two hours old
        if (AppHelpers.getPurchaseLastTime(u) > 0L
                && AppHelpers.getPurchaseLastTime(u) + 7200000L < System.currentTimeMillis()) {
            return;
        }
        // The request is enqueued asynchronously, and ConfigCallback receives the response after
        // this method has returned.
        ConfigStore.getInstance().fetchPurchase(u).enqueue(new ConfigCallback(u, 0));
    }

    @Override
    public final void onPause() {
        // Both observers are dropped before super.onPause. An open group popup is then dismissed
        // so its window does not stay on screen while the activity is paused.
        isResumed = false;
        VpnSessionManager api = ApiHolder.instance;
        api.serverListObservers.remove(vpnListener);
        ResidentialManager.INSTANCE.observers.remove(stateListener);
        super.onPause();
        if (countryPopup != null && countryPopup.isShowing) {
            if (countryPopup.popupWindow != null) {
                countryPopup.popupWindow.dismiss();
            }
        }
    }

    /**
     * The guard on isResumed, isFinishing and isDestroyed makes a call harmless while the activity
     * is paused or going away.
     */
    public final void refreshCountryDialog() {
        if (isResumed && !isFinishing() && !isDestroyed()) {
            String current = AppHelpers.getLoginData();
            // Rebuilds only when the login data differs from the value setupViews recorded in
            // loginData. setupViews updates that value, so each change triggers one rebuild.
            if (!current.equals(loginData)) {
                MultiDispatcher multi = App.createSession();
                // A null session leaves the screen as it is, and unlike setupViews it does not
                // redirect. loginData also keeps its old value, so the next call tries again.
                if (multi != null) {
                    // setupViews replaces countryPopup, so an open window is closed first;
                    // otherwise it would stay on screen with no field pointing to it.
                    if (countryPopup != null && countryPopup.isShowing) {
                        if (countryPopup.popupWindow != null) {
                            countryPopup.popupWindow.dismiss();
                        }
                    }

                    this.setupViews();

                    // An open country sheet keeps the login it was created with. It is reset only
                    // when that pendingLoginData differs from the current login, and it reloads
                    // its countries in either case.
                    Fragment fragmentList = this.getSupportFragmentManager().findFragmentByTag("select_country_dialog_fragment");
                    if (fragmentList instanceof CountrySelectSheet) {
                        CountrySelectSheet fd = (CountrySelectSheet) fragmentList;
                        if (fd.isAdded() && fd.countryList != null) {
                            String savedUser = fd.pendingLoginData;
                            String currentUser = AppHelpers.getLoginData();
                            if (!Objects.equals(savedUser, currentUser)) {
                                fd.resetCountries();
                                fd.updateTabPanels();
                            }

                            fd.loadCountries();
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a session it opens SplashActivity and finishes. On the first call no checked
     * listener is attached yet while the switches are set, so their stored values are not written
     * back or acted on.
     */
    public final void setupViews() {
        this.serverList = App.createSession();
        if (this.serverList == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            this.startActivity(intent);
            this.finish();
            return;
        }
        ResidentialManager.INSTANCE.onVpnStateChanged(this.serverList);
        this.loginData = AppHelpers.getLoginData();
        this.usernameText.setText(AppHelpers.getUsername());

        // Smart IP falls back to the vod_enable key when smart_ip_ai_enable was never stored.
        // onCheckedChanged removes vod_enable on the first explicit toggle, so the fallback only
        // applies until then.
        this.smartIpSwitch.setChecked(AppUtils.getBoolean2(AppHelpers.loginKey("smart_ip_ai_enable"), AppUtils.getBoolean2(AppHelpers.loginKey("vod_enable"), false)));
        // Periodic testing defaults to on when nothing is stored.
        this.periodicTestSwitch.setChecked(AppUtils.getBoolean2(AppHelpers.loginKey("periodically_test_enable"), true));
        this.perAppSwitch.setChecked(AppHelpers.isPerAppEnabled());
        this.killSwitchToggle.setChecked(AppHelpers.isKillSwitchEnabled());

        this.connectButton.setOnClickListener(this);
        this.settingsLayout.setOnClickListener(this);
        this.groupLayout.setOnClickListener(this);
        this.countryLayout.setOnClickListener(this);
        this.smartIpSwitch.setOnCheckedChangeListener(this);
        this.periodicTestSwitch.setOnCheckedChangeListener(this);
        this.perAppSwitch.setOnCheckedChangeListener(this);
        this.killSwitchToggle.setOnCheckedChangeListener(this);

        // Unlike the other switches, the mock GPS switch has no checked-change listener; clicks on
        // its wrapper drive it through onClick.
        this.mockGpsSwitch.setOnTouchListener(new TouchListener(2, this));
        this.mockGpsWrapper.setOnClickListener(this);

        // A new popup bound to the current session replaces any earlier one, which is why
        // refreshCountryDialog dismisses the old window before calling here.
        this.countryPopup = new CountryPopup(this, this.groupLayout, this.serverList, new ArgCallback(25, this));
        this.countryPopup.selectionListener = new SelectionCallback(27, this);

        this.drawerLayout.addDrawerListener(new DrawerStateListener(this, 2));
        this.focusForTv(this.connectButton);
        // Runs last because it reads serverList and the group and country views set up above.
        this.updateSelectedCountry();
    }

    /**
     * Opens the sheet for the tapped drawer item. It skips the sheet when a fragment with that tag
     * is already attached, so repeated taps don't stack copies. The drawer closes for every view,
     * including ids that match no branch.
     */
    public void OnMenuClicked(View view) {
        if (view.getId() == R.id.nav_perapp) {
            MainActivity activity = this;
            if (activity.getSupportFragmentManager().findFragmentByTag("per_app_dialog_fragment") == null) {
                PerAppSheet f = new PerAppSheet();
                f.show(activity.getSupportFragmentManager(), "per_app_dialog_fragment");
            }
        } else if (view.getId() == R.id.nav_router) {
            this.showInputDialog();
        } else if (view.getId() == R.id.nav_state) {
            MainActivity activity = this;
            if (activity.getSupportFragmentManager().findFragmentByTag("state_dialog_fragment") == null) {
                AccountSheet f = new AccountSheet();
                f.show(activity.getSupportFragmentManager(), "state_dialog_fragment");
            }
        } else if (view.getId() == R.id.nav_logout) {
            MainActivity activity = this;
            if (activity.getSupportFragmentManager().findFragmentByTag("logout_dialog_fragment") == null) {
                LogoutSheet f = new LogoutSheet();
                // The logout sheet gets this activity as its host before it is shown.
                f.host = activity;
                f.show(activity.getSupportFragmentManager(), "logout_dialog_fragment");
            }
        }

        this.drawerLayout.closeDrawers();
    }

    /**
     * Fills the group and country labels and the flag from one of three sources: the residential
     * selection, the remembered server of the group from selectFastestGroup, or a "Fastest
     * Connection" fallback. It also stores the chosen server id and may reorder the chosen
     * country's endpoints.
     */
    public final void updateSelectedCountry() {
        final MainActivity activity = this;

        if (AppHelpers.isResidentialSelected()) {
            ResidentialManager.INSTANCE.onVpnStateChanged(this.serverList);

            // The flag is read again after ResidentialManager has been given the session. Only if
            // it is still set is the residential view shown; otherwise the regular server path
            // below runs.
            if (AppHelpers.isResidentialSelected()) {
                ResidentialManager.INSTANCE.startRefresh(activity, false);

                String selectedCode = AppUtils.getString3(
                        AppHelpers.loginKey("residential_country"), ""
                );

                // When countryName returns an empty name, a prompt and the generic "language" flag
                // asset are shown instead.
                String selectedName = ResidentialSubscription.countryName(selectedCode);

                this.selectedGroupText.setText("Residential VPN");

                // The group picker is hidden in residential mode.
                this.groupLayout.setVisibility(View.GONE);

                this.selectedCountryText.setText(
                        selectedName.isEmpty()
                                ? "Choose a Residential location"
                                : selectedName
                );

                this.selectedCountryFlag.setImageAsset(
                        FlagLoadTask.assetPath(
                                activity.getBaseContext(),
                                selectedName.isEmpty() ? "language" : selectedCode
                        )
                );

                this.selectedCountryFlag.setVisibility(View.VISIBLE);
                this.electricIcon.setVisibility(View.GONE);

                return;
            }
        }

        ServerGroup selectedGroup = this.serverList.selectFastestGroup();

        // With no group, placeholder text and flag are shown and last_server_id is stored as -1,
        // so no server id from an earlier list stays stored.
        if (selectedGroup == null) {
            this.selectedCountryText.setText("......");
            this.selectedCountryFlag.setImageAsset(FlagLoadTask.assetPath(activity.getBaseContext(), "language"));
            AppUtils.putLong(AppHelpers.loginKey("last_server_id"), -1L);
            return;
        }

        this.selectedGroupText.setText(selectedGroup.name);

        // The group row shows only when more than one group is non-empty: one group hides it, two
        // show it.
        if (this.serverList.getNonEmptyGroups().size() > 1) {
            this.groupLayout.setVisibility(View.VISIBLE);
        } else {
            this.groupLayout.setVisibility(View.GONE);
        }

        ServerGroup group = this.serverList.selectFastestGroup();
        // A null group gives an empty list, which takes the same placeholder path as the no-group
        // case above.
        ArrayList<ServerEntry> countries = group == null ? new ArrayList<>() : group.servers;

        if (countries.isEmpty()) {
            this.selectedCountryText.setText("......");
            this.selectedCountryFlag.setImageAsset(FlagLoadTask.assetPath(activity.getBaseContext(), "language"));
            AppUtils.putLong(AppHelpers.loginKey("last_server_id"), -1L);
            return;
        }

        // The refresher gets this group's countries and id. The group is then fetched once more,
        // and the remembered server is looked up in that result.
        CountryRefresher.INSTANCE.applySelection(
                activity,
                CountryRefresher.buildSelection(countries, selectedGroup.id)
        );

        group = this.serverList.selectFastestGroup();
        ServerEntry country = null;

        if (group != null) {
            long lastId = AppHelpers.getGroupLastServerId(group);

            // A value of -1 means the group has no remembered server; country then stays null and
            // the "Fastest Connection" fallback is shown.
            if (lastId != -1L) {
                for (ServerEntry item : group.servers) {
                    if (item.id == lastId) {
                        country = item;
                        break;
                    }
                }

                // When the remembered id is no longer in the group, the first server is chosen and
                // stored both per group and as last_server_id.
                if (country == null) {
                    country = group.servers.get(0);
                    AppHelpers.saveGroupLastServerId(group, country.id);
                    AppUtils.putLong(AppHelpers.loginKey("last_server_id"), country.id);
                }

                // Reordering only matters with two or more endpoints. The cached value is used
                // only when its entry has no error, and its value field is read as the endpoint id
                // to move forward.
                if (country.servers != null && country.servers.size() >= 2) {
                    CacheEntry cache = ErrorFormatter.lookup(country.id, null, null);

                    MeasuredValue speedTest =
                            cache.error == null
                                    ? (MeasuredValue) cache.value
                                    : null;

                    String tag =
                            speedTest == null
                                    ? null
                                    : (String) speedTest.value;

                    // Move the matching server to the front of the pool
                    if (tag != null && !tag.trim().isEmpty()) {
                        // The match ignores case. Example: tag "b" in pool [a, B, c] moves B to
                        // the front, giving [B, a, c] with the size unchanged. A match already at
                        // index 0 is only logged, and the first match ends the loop.
                        for (int i = 0; i < country.servers.size(); i++) {
                            ServerEndpoint server = country.servers.get(i);

                            if (server != null && tag.equalsIgnoreCase(server.getId())) {
                                if (i > 0) {
                                    country.servers.remove(i);
                                    country.servers.add(0, server);
                                }

                                App.logVpnService(
                                        "Country leastLoad warm fallback prepared: country="
                                                + country.id
                                                + ", server="
                                                + tag
                                                + ", poolSize="
                                                + country.servers.size()
                                );

                                break;
                            }
                        }
                    }
                }
            }
        }

        if (country != null) {
            Map.Entry<Integer, ServerEndpoint> selectedServer = null;

            this.selectedCountryFlag.setImageAsset(
                    FlagLoadTask.assetPath(activity.getBaseContext(), country.countryCode)
            );

            this.electricIcon.setVisibility(View.GONE);
            this.selectedCountryFlag.setVisibility(View.VISIBLE);

            String countryText = country.name;

            // Nothing is added to the label when last_url_id is unset (-1) or matches no endpoint.
            if (country.servers != null && AppUtils.getLong2(AppHelpers.loginKey("last_url_id"), -1L) != -1L) {
                long lastUrlId = AppUtils.getLong2(AppHelpers.loginKey("last_url_id"), -1L);
                int serverIndex = 0;

                for (ServerEndpoint item : country.servers) {
                    // The counter goes up before the comparison, so numbering starts at 1 and
                    // follows the order after any reordering above. A match on the third endpoint
                    // gives "Name / Server 3".
                    serverIndex++;

                    if (item.id == lastUrlId) {
                        selectedServer = new AbstractMap.SimpleEntry<>(serverIndex, item);
                        break;
                    }
                }

                if (selectedServer != null) {
                    countryText = countryText + " / Server " + selectedServer.getKey();
                }
            }

            this.selectedCountryText.setText(countryText);
            return;
        }

        // Reached when the group from selectFastestGroup was null or had no remembered server id.
        this.selectedCountryText.setText("Fastest Connection");
        this.electricIcon.setVisibility(View.VISIBLE);
        this.selectedCountryFlag.setVisibility(View.GONE);
    }

    /** A group was picked in the group menu (GroupViewHolder); its selection is shown. */
    public final void onGroupSelected() {
        updateSelectedCountry();
    }

    /**
     * The switch shows checked only when the stored flag is on, at least one location permission
     * is granted and MockLocationProvider reports mock locations as available. If the flag is on
     * but a check fails, the flag is cleared so later reads match the switch.
     */
    public final void syncMockLocationSwitch() {
        if (AppUtils.getBoolean2(AppHelpers.loginKey("mock_location_enable"), false)) {
            boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // && binds tighter than ||, so this reads as (neither permission granted) or (mock
            // location not available).
            if (!fine && !coarse || !MockLocationProvider.isMockAvailable(this)) {
                mockGpsSwitch.setChecked(false);
                AppUtils.putBoolean(AppHelpers.loginKey("mock_location_enable"), false);
                return;
            }
            mockGpsSwitch.setChecked(true);
            return;
        }
        mockGpsSwitch.setChecked(false);
    }

    /**
     * When mock locations are available, the flag is enabled at once. Otherwise MockLocationSheet
     * is shown, only if none is attached yet, and the flag stays off.
     */
    public final void requestMockLocation() {
        if (MockLocationProvider.isMockAvailable(this)) {
            AppUtils.putBoolean(AppHelpers.loginKey("mock_location_enable"), true);
            mockGpsSwitch.setChecked(true);
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("mock_gps_sheet_fragment") == null) {
            MockLocationSheet f = new MockLocationSheet();
            f.returnedFromSettings = Boolean.FALSE;
            f.host = this;
            f.show(getSupportFragmentManager(), "mock_gps_sheet_fragment");
        }
    }

    /**
     * Both fine and coarse location are requested together. The result arrives in
     * onRequestPermissionsResult under REQUEST_LOCATION_PERMISSION.
     */
    public final void requestLocationPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQUEST_LOCATION_PERMISSION
        );
    }

    @Override
    public void onClick(View view) {
        final MainActivity activity = this;
        // Clicks on the mock GPS wrapper take the else branch. Any other view first closes the
        // popups and drawers, then the separate if blocks act on whichever field matches.
        if (view != activity.mockGpsWrapper) {
            activity.dismissPopups();
            if (view == activity.settingsLayout) {
                activity.drawerLayout.openDrawer(Gravity.START);
                // Opening the drawer moves TV focus to the state item, but only when the per-app
                // item exists in the current layout.
                if (activity.findViewById(R.id.nav_perapp) != null) {
                    activity.focusForTv(activity.findViewById(R.id.nav_state));
                }
            }

            if (view == activity.connectButton) {
                // Before connecting, the refresher's UI probing is stopped: flags are turned off,
                // its queue is cleared and the running probe is cancelled.
                CountryRefresher refresher = CountryRefresher.INSTANCE;
                refresher.enabled = false;
                App.logVpnService("UI URL tests cancelled for VPN connection");
                refresher.paused = true;
                refresher.cycling = false;
                refresher.pendingRetry = false;
                refresher.refreshOrder.clear();
                refresher.cancelProbe();
                this.startVpnConnection();
            }

            if (view == activity.groupLayout) {
                if (activity.getCurrentFocus() != null) {
                    activity.getCurrentFocus().clearFocus();
                }

                CountryPopup pop = activity.countryPopup;
                // isShowing is set before the window is built, so one open creates only one popup
                // window.
                if (!pop.isShowing) {
                    View anchor = pop.anchorView;
                    MultiDispatcher list = pop.catalog;
                    if (!pop.isShowing) {
                        pop.isShowing = true;
                        // At most four rows are shown, plus a small bottom padding
                        int groupCount = list.getNonEmptyGroups().size();
                        // Height example: at 320 dpi the factor is 2, so six groups give 2*50*4 =
                        // 400 plus a 2*9 = 18 footer, which is 418 px.
                        int visible = groupCount >= 4 ? 4 : groupCount;
                        float height = pop.activity.getResources().getDisplayMetrics().densityDpi / 160.0f * 50.0f * (float) visible;
                        float footer = pop.activity.getResources().getDisplayMetrics().densityDpi / 160.0f * 9.0f;
                        int popupHeight = (int) (footer + height);
                        MultiRowAdapter adapter = pop.adapter;
                        adapter.items = ((ServerCatalog) list.delegate).groups;
                        adapter.notifyDataSetChanged();

                        pop.popupWindow = new PopupWindow(pop.contentView, anchor.getWidth(), popupHeight, true);
                        pop.popupWindow.setAnimationStyle(R.style.animation_popup_windows);
                        // The negative y offset moves the popup up by its own height from the
                        // usual drop-down spot below the anchor.
                        pop.popupWindow.showAsDropDown(anchor, 0, -popupHeight, Gravity.TOP);
                        pop.popupWindow.setOnDismissListener(new PopupDismissListener(0, pop));
                        pop.handler.postDelayed(new PopupDismissListener(9, pop), 120L);
                    }
                }
            }

            if (view == activity.countryLayout) {
                int state = activity.vpnState;
                // The country sheet is refused while the state is 4085, 4083 or 4082, or while
                // connecting is set. From 4081 or a negative state, the refresher is told 4081
                // before the sheet opens.
                if (state == 4085 || state == 4083 || state == 4082 || activity.connecting) {
                    return;
                }

                if (state == 4081 || state < 0) {
                    CountryRefresher.INSTANCE.onStatusChanged(4081);
                }

                if (activity.getSupportFragmentManager().findFragmentByTag("select_country_dialog_fragment") == null) {
                    CountrySelectSheet f = new CountrySelectSheet();
                    MultiDispatcher countryList = activity.serverList;
                    String user = activity.loginData;
                    f.pendingCountries = countryList;
                    // pendingLoginData lets refreshCountryDialog later see whether this sheet was
                    // built for a different login.
                    f.pendingLoginData = user;
                    f.show(activity.getSupportFragmentManager(), "select_country_dialog_fragment");
                    f.resultTarget = new ResultTarget(1, activity);
                }
            }

        } else {
            // A tap while enabled just turns the feature off. To turn it on, a granted permission
            // goes straight to requestMockLocation, a case that needs a rationale shows an
            // explanation dialog, and otherwise the permission is requested directly.
            if (AppUtils.getBoolean2(AppHelpers.loginKey("mock_location_enable"), false)) {
                AppUtils.putBoolean(AppHelpers.loginKey("mock_location_enable"), false);
                mockGpsSwitch.setChecked(false);
            } else {
                boolean isGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean isCoarseGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (isGranted || isCoarseGranted) {
                    this.requestMockLocation();
                } else {
                    boolean showRationale1 = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean showRationale2 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (showRationale1 || showRationale2) {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(Html.fromHtml("<font color='#ea515a'>GPS Spoofing</font>"))
                                .setMessage("In order to use GPS Spoofing, make sure location permissions are granted.")
                                .setPositiveButton("ok", new MultiActionClickListener(2, this))
                                .setNegativeButton("Cancel", null)
                                .create()
                                .show();
                    } else {
                        this.requestLocationPermission();
                    }

                }
            }
        }
    }

    /**
     * Returns true when something was closed, either the group popup or a drawer on either side.
     * onBackPressed uses that to consume the back press. An open popup counts as closed even if
     * its window is null.
     */
    public final boolean dismissPopups() {
        boolean closed = false;
        if (this.countryPopup.isShowing) {
            if (this.countryPopup.popupWindow != null) {
                this.countryPopup.popupWindow.dismiss();
            }

            closed = true;
        }

        if (!this.drawerLayout.isDrawerOpen(Gravity.START) && !this.drawerLayout.isDrawerOpen(Gravity.END)) {
            return closed;
        } else {
            this.drawerLayout.closeDrawers();
            return true;
        }
    }

    @Override
    public final void onBackPressed() {
        if (this.dismissPopups()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == this.perAppSwitch) {
            AppUtils.putBoolean(AppHelpers.loginKey("per_app_enable"), isChecked);
        } else if (buttonView != this.killSwitchToggle) {
            if (buttonView == this.periodicTestSwitch) {
                AppUtils.putBoolean(AppHelpers.loginKey("periodically_test_enable"), isChecked);
            } else if (buttonView == this.smartIpSwitch) {
                AppUtils.putBoolean(AppHelpers.loginKey("smart_ip_ai_enable"), isChecked);
                // Removing vod_enable here ends the fallback in setupViews once smart IP has been
                // set explicitly.
                AppUtils.removeList(AppHelpers.loginKey("vod_enable"));
            }
        } else if (isChecked) {
            Intent prepareIntent;
            try {
                // VpnService.prepare returns null when consent was already given and otherwise
                // returns an Intent for the system consent screen. It can also throw, which the
                // catch below handles.
                prepareIntent = VpnService.prepare(this);
            } catch (RuntimeException e) {
                App.logKillSwitch("Unable to prepare Kill Switch VPN permission: " + e);
                AppHelpers.setKillSwitchEnabled(false);
                // Unchecking the toggle calls onCheckedChanged again with false, which also sends
                // ACTION_DISABLE to KillSwitchVpnService.
                if (killSwitchToggle != null && killSwitchToggle.isChecked()) {
                    killSwitchToggle.setChecked(false);
                }
                Toast.makeText(this, "Unable to enable Kill Switch.", Toast.LENGTH_LONG).show();
                return;
            }

            if (prepareIntent != null) {
                // The flag stays off until onActivityResult receives RESULT_OK for the consent
                // request.
                AppHelpers.setKillSwitchEnabled(false);
                this.startActivityForResult(prepareIntent, REQUEST_KILL_SWITCH_VPN_PERMISSION);
            } else {
                this.armKillSwitch();
            }
        } else {
            AppHelpers.setKillSwitchEnabled(false);

            Intent disableIntent = new Intent(this, KillSwitchVpnService.class);
            disableIntent.setAction("ACTION_DISABLE");
            try {
            startService(disableIntent);
            } catch (RuntimeException e) {
                App.logKillSwitch("Unable to disable Kill Switch service: " + e);
            }
        }
    }

    /**
     * Stores the kill switch as enabled and stores whether the main VPN is connected (state 4082)
     * as primed. Both values go to KillSwitchVpnService with ACTION_SET_ARMED. If startService
     * fails, the failure is only logged and the flag stays set.
     */
    public final void armKillSwitch() {
        AppHelpers.setKillSwitchEnabled(true);

        boolean primaryConnected = this.vpnState == 4082;
        AppHelpers.setKillSwitchPrimed(primaryConnected);

        Intent syncIntent = new Intent(this, KillSwitchVpnService.class);
        syncIntent.setAction("ACTION_SET_ARMED");
        syncIntent.putExtra("EXTRA_ARMED", true);
        syncIntent.putExtra("EXTRA_PRIMARY_CONNECTED", primaryConnected);
        try {
        startService(syncIntent);
        } catch (RuntimeException e) {
            App.logKillSwitch("Unable to sync Kill Switch armed state: " + e);
        }

        if (primaryConnected) {
            App.logKillSwitch("Kill Switch armed on active VPN; waiting for disconnect");
        } else {
            App.logKillSwitch("Kill Switch armed; waiting for first successful VPN connection");
        }
    }

    @Override
    public final void updateVpnState(int state) {
        this.vpnState = state;
        CountryRefresher.INSTANCE.onStatusChanged(state);

        this.dismissProgressDialog();
        if (state == 4081) {
            if (this.statusText != null) {
                this.statusText.setText("Connect");
            }
        } else if (state == 4085) {
            this.showProgressDialog(createProgressDialog("Connecting.\nPlease wait..."));
            if (this.statusText != null) {
                this.statusText.setText("Connecting");
            }
        } else if (state == 4083) {
            this.showProgressDialog(createProgressDialog("Finding the best server.\nPlease wait..."));
        } else if (state != 4084) {
            if (this.isFinishing() || this.isDestroyed()) {
                return;
            }

            ConnectionTracker routeState = this.connectionMode;
            if (state == 4082) {
                // The opened flag stops ConnectedActivity from being started twice when 4082 is
                // reported more than once.
                if (routeState.opened) {
                    return;
                }

                routeState.opened = true;
                App.logKillSwitch("Residential Home navigation: open entry=".concat(routeState.mode));
                Intent intent = new Intent(this, ConnectedActivity.class);
                intent.putExtra("residential_home_entry", routeState.mode);
                this.startActivity(intent);
                this.finish();
            }
        } else {
            Toast.makeText(this, "Cannot find working server.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the consent request is handled here. A result other than RESULT_OK clears the flag
        // and unchecks the toggle, which calls onCheckedChanged with false again.
        if (requestCode == REQUEST_KILL_SWITCH_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                this.armKillSwitch();
            } else {
                AppHelpers.setKillSwitchEnabled(false);
                if (this.killSwitchToggle != null && this.killSwitchToggle.isChecked()) {
                    this.killSwitchToggle.setChecked(false);
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onKillSwitchChanged(boolean enabled) {
        // Only enabling does something here: KillSwitchActivity replaces this screen.
        if (enabled) {
            Intent intent = new Intent(this, KillSwitchActivity.class);
            this.startActivity(intent);
            this.finish();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad keys close a drawer when pressed toward its edge: right closes the start drawer,
        // left closes the end drawer, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean denied = false;
            boolean permanentlyDenied = false;
            // One denial is enough; for example, fine denied with coarse granted still shows the
            // dialog. A denied permission that no longer shows a rationale marks the denial as
            // permanent, and that is passed to the dialog's listener.
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    denied = true;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                        permanentlyDenied = true;
                    }
                }
            }
            if (denied) {
                // User denied permission - show educational alert
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(Html.fromHtml("<font color='#ea515a'>GPS Spoofing</font>"))
                        .setMessage("In order to use GPS Spoofing, make sure location permissions are granted.")
                        .setPositiveButton("ok", new PermissionRationaleListener(this, permanentlyDenied, 0))
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                // Permission granted, proceed with mock location
                requestMockLocation();
            }
        }
    }

}
