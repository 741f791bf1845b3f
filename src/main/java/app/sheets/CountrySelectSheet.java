/*
 * Lets the user pick a VPN server country or a residential location, each on its own tab.
 * onCreateView builds the residential panel and tab group, restores the tab and calls
 * loadCountries, which submits a CountryListTask carrying the current loadToken. applyCountries
 * installs a loaded list: it checks the selection with CountryRefresher, updates
 * ResidentialManager, and either reuses or rebuilds CountryAdapter. onStart and onStop register
 * and unregister the sheet with CountryRefresher (as mainHost) and with ResidentialManager (as an
 * observer). dismiss and onDestroyView release the adapter, the panel and the listeners, and
 * onDestroy shuts down the executor.
 */
package app.sheets;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Residential.ResidentialManager;

import java.util.Objects;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.adapters.CountryAdapter;
import app.adapters.LocationAdapter;
import app.callbacks.MultiDispatcher;
import app.core.AppHelpers;
import network.RecheckTask;
import app.events.ServiceHolder;
import app.model.ServerGroup;
import app.probe.CountryRefresher;
import app.probe.ProbeSelection;
import probe.ProbeSession;
import app.residential.BottomSpacingDecoration;
import app.residential.ResidentialLocationsController;
import app.residential.TrafficQuota;
import app.storage.AppUtils;
import app.ui.ResultTarget;

/**
 * Bottom sheet with a VPN country tab and a residential tab. Country lists load on a single-thread
 * executor. The last result is kept per login in pendingCountries and pendingLoginData.
 */
public class CountrySelectSheet extends BaseSheetFragment {
    public ResultTarget resultTarget;
    public CountryAdapter countryAdapter;
    public ExecutorService loaderExecutor;
    public View loadingView;
    public RecyclerView countryList;
    public View sheetView;
    /**
     * Handle of the most recently submitted load; cancelLoad cancels it and sets it back to null.
     */
    public Future loadFuture;
    /**
     * Built once in the constructor, so the same instance survives view recreation; the identity
     * checks against CountryRefresher.mainHost depend on this.
     */
    public final ServiceHolder countryCallback;
    /**
     * The selection applied most recently; applyCountries compares it with each new selection to
     * decide whether the adapter can be reused.
     */
    public ProbeSelection pendingFilter;
    public MultiDispatcher pendingCountries;
    /**
     * True between onStart and onStop; it gates mainHost registration, adapter visibility and
     * residential updates.
     */
    public boolean sheetVisible;
    /**
     * Raised by every cancelLoad; loadCountries passes the new value to its task.
     */
    public long loadToken = 0L;
    public String pendingLoginData;
    /**
     * Added to ResidentialManager observers in onStart and removed in onStop and onDestroyView.
     */
    public final ActionTask serviceListener = new ActionTask(this, 0);
    /**
     * All pending posts are dropped in onDestroyView.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered on the shared preferences in onCreateView and unregistered in onDestroyView.
     */
    public final PrefsListener prefsListener = new PrefsListener(0, this);
    public MaterialButtonToggleGroup tabGroup;
    public ResidentialLocationsController residentialPanel;
    /**
     * residentialEnabled, residentialReady and residentialTab drive updateTabPanels;
     * residentialTab holds only while residentialReady is true, unless residentialEnabled is
     * false.
     */
    public boolean residentialEnabled;
    public boolean residentialReady;
    public boolean residentialTab;
    /**
     * Starts as an unknown quota until ResidentialManager provides a summary.
     */
    public TrafficQuota panelState = TrafficQuota.unknownQuota();

    public CountrySelectSheet() {
        super();
        this.countryCallback = new ServiceHolder(12, this);
    }

    @Override
    public final void onDestroy() {
        ExecutorService executorService = this.loaderExecutor;
        if (executorService != null) {
            // shutdownNow interrupts a load that is still running. The executor outlives view
            // recreation and is ended only here.
            executorService.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // Raises loadToken and cancels the future before the views below are cleared.
        this.cancelLoad();
        AppUtils.getPrefs().unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        this.mainHandler.removeCallbacksAndMessages(null);
        final CountryRefresher instance = CountryRefresher.INSTANCE;
        final ServiceHolder countryCallback = this.countryCallback;
        // Clears mainHost only if it still points at this sheet, so a host registered by someone
        // else is left alone.
        if (instance.mainHost == countryCallback) {
            instance.mainHost = null;
        }
        if (this.countryAdapter != null) {
            this.countryAdapter.destroy();
        }
        this.countryAdapter = null;
        final ResidentialManager instance2 = ResidentialManager.INSTANCE;
        instance2.observers.remove(this.serviceListener);
        // Stops residential updates while the sheet is gone.
        instance2.onEnabledChanged(this.requireContext(), false);
        final ResidentialLocationsController residentialPanel = this.residentialPanel;
        if (residentialPanel != null) {
            // Stops the card animation, drops the adapter's queued callbacks and pending keys, and
            // detaches it, so nothing left behind still points into the destroyed view.
            residentialPanel.card.stopRotation();
            residentialPanel.checkAgainButton.setOnClickListener(null);
            residentialPanel.refreshTask = null;
            final LocationAdapter locationsAdapter = residentialPanel.adapter;
            locationsAdapter.handler.removeCallbacksAndMessages(null);
            locationsAdapter.pendingKeys.clear();
            locationsAdapter.stateHelper.clear();
            final View anchorView = locationsAdapter.recyclerView;
            if (anchorView != null) {
                anchorView.removeCallbacks(locationsAdapter.animateTask);
            }
            residentialPanel.locationsList.setAdapter(null);
            residentialPanel.onSelect = null;
        }
        this.residentialPanel = null;
        if (this.tabGroup != null) {
            this.tabGroup.clearOnButtonCheckedListeners();
        }
        this.tabGroup = null;
        // With sheetView null, updateTabPanels returns at once until a new view is created.
        this.sheetView = null;
        this.countryList = null;
        this.loadingView = null;
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // Read back in onCreateView, so a recreated sheet reopens on the same tab.
        bundle.putBoolean("residential_tab", this.residentialTab);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.sheetVisible = true;
        final ResidentialManager instance = ResidentialManager.INSTANCE;
        instance.observers.add(this.serviceListener);
        // Replays cached country data into ResidentialManager only when that data was loaded under
        // the current login.
        if (this.pendingCountries != null && Objects.equals(this.pendingLoginData, AppHelpers.getLoginData())) {
            final MultiDispatcher pendingCountries = this.pendingCountries;
            if (pendingCountries == null) {
                this.resetCountries();
            }
            else {
                instance.onVpnStateChanged(pendingCountries);
                this.refreshResidentialState();
            }
        }
        // Panels and flags are refreshed on each start, because residential state may have changed
        // while the sheet was stopped.
        this.updateTabPanels();
        if (this.countryAdapter != null) {
            this.countryAdapter.setVisible(!this.residentialTab);
            final CountryRefresher instance2 = CountryRefresher.INSTANCE;
            final ServiceHolder countryCallback = this.countryCallback;
            // Registers this sheet as host and schedules the next probe. If the running probe is
            // the same object before and after scheduleNext, it is posted to the adapter on the
            // main thread.
            instance2.mainHost = countryCallback;
            final ProbeSession serverScanner = instance2.runningProbe;
            instance2.scheduleNext();
            if (countryCallback != null) {
                final ProbeSession runningProbe = instance2.runningProbe;
                if (runningProbe != null && runningProbe == serverScanner) {
                    final CountryAdapter countryAdapter = ((CountrySelectSheet)countryCallback.target).countryAdapter;
                    if (countryAdapter != null) {
                        countryAdapter.runOnMain(new app.tasks.TargetTask(22, countryAdapter, runningProbe));
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        // Stops residential updates and detaches the country host while the sheet is hidden;
        // onStart restores both.
        this.sheetVisible = false;
        final ResidentialManager instance = ResidentialManager.INSTANCE;
        instance.observers.remove(this.serviceListener);
        // Passes false no matter which tab is open, so no residential updates run while the sheet
        // is hidden.
        instance.onEnabledChanged(this.requireContext(), false);
        if (this.countryAdapter != null) {
            this.countryAdapter.setVisible(false);
        }
        final CountryRefresher instance2 = CountryRefresher.INSTANCE;
        final ServiceHolder countryCallback = this.countryCallback;
        if (instance2.mainHost == countryCallback) {
            instance2.mainHost = null;
        }
        super.onStop();
    }

    @Override
    public final void dismiss() {
        // Cancels the load and detaches from CountryRefresher before the dialog closes.
        this.cancelLoad();
        final CountryRefresher instance = CountryRefresher.INSTANCE;
        final ServiceHolder countryCallback = this.countryCallback;
        if (instance.mainHost == countryCallback) {
            instance.mainHost = null;
        }
        if (this.countryAdapter != null) {
            this.countryAdapter.destroy();
        }
        this.countryAdapter = null;
        if (this.countryList != null) {
            // Resets any running list animation to full scale and opacity; setForeground is only
            // called on API 23 and later, where View supports it.
            this.countryList.animate().cancel();
            this.countryList.setScaleX(1.0f);
            this.countryList.setScaleY(1.0f);
            this.countryList.setAlpha(1.0f);
            if (Build.VERSION.SDK_INT >= 23) {
                this.countryList.setForeground(null);
            }
        }
        super.dismiss();
    }

    public final void resetCountries() {
        // With no country data, both residential flags are cleared and the panel is shown as
        // limited. The method uses residentialPanel without a check, so it must run after
        // onCreateView.
        this.residentialEnabled = false;
        this.residentialReady = false;
        this.panelState = ResidentialManager.INSTANCE.getSummary();
        this.residentialPanel.limited = true;
        this.residentialPanel.render();
        this.residentialPanel.updateLocations(this.panelState);
    }

    public final void loadCountries() {
        this.cancelLoad();
        // Read after cancelLoad has raised it, so the new task carries the fresh token.
        final long loadToken = this.loadToken;
        final String loginData = AppHelpers.getLoginData();
        // Session generation, login and group id are captured now and handed to the task.
        final long sessionGeneration = AppHelpers.sessionGeneration;
        final long lastGroupId = AppHelpers.getLastGroupId();
        final CountryRefresher instance = CountryRefresher.INSTANCE;
        final ProbeSelection selection = instance.selection;
        ProbeSelection selection2 = null;
        // A cached selection is used only while it still matches the current state.
        if (selection != null && selection.matchesCurrent()) {
            selection2 = instance.selection;
        }
        // Show cached countries right away while the fresh list loads
        if (this.countryAdapter == null && this.pendingCountries != null && selection2 != null && Objects.equals(this.pendingLoginData, loginData)) {
            // Shown early only if the last used group id is found in the cached data.
            final ServerGroup group = this.pendingCountries.findGroupById(lastGroupId);
            if (group != null) {
                this.applyCountries(this.pendingCountries, new ArrayList<>(group.servers), selection2);
            }
        }
        // The spinner is shown only when no adapter is already displaying rows.
        if (this.loadingView != null && this.countryAdapter == null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
        // Created lazily; with a single thread, loads run one at a time in the order they were
        // submitted.
        if (this.loaderExecutor == null) {
            this.loaderExecutor = Executors.newSingleThreadExecutor();
        }
        this.loadFuture = this.loaderExecutor.submit(new CountryListTask(this, lastGroupId, loadToken, sessionGeneration, loginData));
    }

    public final boolean applyCountries(final MultiDispatcher pendingCountries, final ArrayList arrayList, final ProbeSelection pendingFilter) {
        final CountryRefresher instance = CountryRefresher.INSTANCE;
        // Computed before applySelection runs. b says whether the previous selection is still
        // current; b2 says whether the existing adapter can be kept because the new selection has
        // the same key.
        final boolean b = this.pendingFilter != null && this.pendingFilter.matchesCurrent();
        final boolean b2 = this.countryAdapter != null && this.pendingFilter != null && this.pendingFilter.sameKeyAs(pendingFilter);
        // If CountryRefresher rejects the selection, the method returns false and no sheet state
        // is changed.
        if (!instance.applySelection(this.requireContext(), pendingFilter)) {
            return false;
        }
        this.pendingCountries = pendingCountries;
        // The data is tagged with the current login; onStart, loadCountries and onCreateView use
        // it only while the login is unchanged.
        this.pendingLoginData = AppHelpers.getLoginData();
        this.pendingFilter = pendingFilter;
        if (pendingCountries == null) {
            this.resetCountries();
        }
        else {
            ResidentialManager.INSTANCE.onVpnStateChanged(pendingCountries);
            this.refreshResidentialState();
        }
        this.updateTabPanels();
        // The sheet is host only while visible, and null is set otherwise.
        final ServiceHolder instance2 = this.sheetVisible ? this.countryCallback : null;
        instance.mainHost = instance2;
        final ProbeSession serverScanner = instance.runningProbe;
        instance.scheduleNext();
        if (instance2 != null) {
            final ProbeSession runningProbe = instance.runningProbe;
            if (runningProbe != null && runningProbe == serverScanner) {
                final CountryAdapter countryAdapter = ((CountrySelectSheet)instance2.target).countryAdapter;
                if (countryAdapter != null) {
                    countryAdapter.runOnMain(new app.tasks.TargetTask(22, countryAdapter, runningProbe));
                }
            }
        }
        // Three outcomes. With no running probe, only an empty list is pushed, with a null probe.
        // With a reusable adapter, either the probe alone is posted (old selection still current)
        // or the data is replaced. Otherwise the adapter is rebuilt.
        final ProbeSession serverScanner2 = instance.runningProbe;
        if (serverScanner2 == null) {
            if (this.countryAdapter != null && arrayList.isEmpty()) {
                this.countryAdapter.replaceData(arrayList, null);
            }
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
        }
        else if (b2) {
            // Same selection as before: reuse the existing adapter
            final CountryAdapter countryAdapter2 = this.countryAdapter;
            if (b) {
                countryAdapter2.runOnMain(new app.tasks.TargetTask(22, countryAdapter2, serverScanner2));
            }
            else {
                countryAdapter2.replaceData(arrayList, serverScanner2);
            }
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
        }
        else {
            // Saves the scroll position before the adapter is swapped, so the new list opens at
            // the same place.
            final Parcelable parcelable = (this.countryList.getLayoutManager() == null) ? null : this.countryList.getLayoutManager().onSaveInstanceState();
            if (this.countryAdapter != null) {
                this.countryAdapter.destroy();
            }
            this.countryAdapter = null;
            (this.countryAdapter = new CountryAdapter(arrayList, serverScanner2)).setVisible(this.sheetVisible && !this.residentialTab);
            this.countryList.setAdapter(this.countryAdapter);
            this.countryAdapter.listener = this;
            this.countryAdapter.serverListener = new ActionTask(this, 3);
            this.countryAdapter.selection = new ActionTask(this, 2);
            this.countryAdapter.notifyDataSetChanged();
            if (parcelable != null && this.countryList.getLayoutManager() != null) {
                this.countryList.getLayoutManager().onRestoreInstanceState(parcelable);
            }
            if (this.loadingView != null) {
                this.loadingView.setVisibility(View.GONE);
            }
        }
        // True means the data and the selection were applied.
        return true;
    }

    // Invalidates the running load and cancels it
    public final void cancelLoad() {
        ++this.loadToken;
        if (this.loadFuture != null) {
            this.loadFuture.cancel(true);
        }
        this.loadFuture = null;
    }

    /**
     * Derives the residential flags from ResidentialManager and does nothing before onCreateView has built
     * the panel. Example: a current network that is not available gives enabled true and ready
     * false.
     */
    public final void refreshResidentialState() {
        if (this.residentialPanel == null) {
            return;
        }
        final ResidentialManager instance = ResidentialManager.INSTANCE;
        // Chained assignment: residentialEnabled takes isNetworkCurrent, and residentialReady
        // starts as the same value before being narrowed by isAvailable.
        this.residentialReady = (this.residentialEnabled = instance.isNetworkCurrent());
        this.residentialReady = (this.residentialReady && instance.isAvailable());
        this.panelState = instance.getSummary();
        // The panel is limited when residential use is off, or when a ResidentialManager job is
        // pending on the current network.
        this.residentialPanel.limited = (!this.residentialEnabled || (instance.pendingJob != null && instance.isNetworkCurrent()));
        this.residentialPanel.render();
        // Restores the highlighted location from the login-scoped residential_asn preference.
        this.residentialPanel.selectedId = AppUtils.getString3(AppHelpers.loginKey("residential_asn"), "");
        this.residentialPanel.render();
        this.residentialPanel.updateLocations(this.panelState);
    }

    public final void updateTabPanels() {
        // Returns before a view exists and after onDestroyView.
        if (this.sheetView == null) {
            return;
        }
        // When residential is enabled but not ready, the VPN tab is forced. tabGroup.check fires
        // TabToggleListener, which calls this method again with residentialTab already false.
        if (this.residentialEnabled && !this.residentialReady && (this.residentialTab || this.tabGroup.getCheckedButtonId() == R.id.tab_residential)) {
            this.residentialTab = false;
            this.tabGroup.check(R.id.tab_vpn);
        }
        int n = 0;
        // n becomes 1 only when ready but the catalog is missing or unavailable. Example: ready
        // with a null catalog gives hasLocations false and loading true.
        if (this.residentialReady) {
            final ResidentialManager instance = ResidentialManager.INSTANCE;
            n = (instance.catalog == null || (!instance.isAvailable())) ? 1 : 0;
        }
        final ResidentialLocationsController residentialPanel = this.residentialPanel;
        final boolean hasLocations = this.residentialReady && n == 0;
        final boolean loading = !this.residentialEnabled || n != 0;
        // The panel is re-rendered here only when either flag actually changes.
        if (residentialPanel.hasLocations != hasLocations || residentialPanel.loading != loading) {
            residentialPanel.hasLocations = hasLocations;
            residentialPanel.loading = loading;
            residentialPanel.render();
        }
        // Exactly one panel shows.
        this.sheetView.findViewById(R.id.regular_vpn_panel).setVisibility(this.residentialTab ? View.GONE : View.VISIBLE);
        this.sheetView.findViewById(R.id.residential_panel).setVisibility(this.residentialTab ? View.VISIBLE : View.GONE);
        // isAdded guards requireContext. Residential updates run only while the sheet is visible,
        // on the residential tab, and ready.
        if (this.isAdded()) {
            ResidentialManager.INSTANCE.onEnabledChanged(this.requireContext(), this.sheetVisible && this.residentialTab && this.residentialReady);
        }
        this.residentialPanel.checkAgain = ResidentialManager.INSTANCE.canScan();
        this.residentialPanel.render();
        final MaterialButton materialButton = this.sheetView.findViewById(R.id.tab_residential);
        // The residential tab can be tapped only while residential is ready.
        materialButton.setEnabled(this.residentialReady);
        materialButton.setIconResource(R.drawable.ic_residential_home);
        // Fonts are refreshed on every call so that the checked tab looks bolder.
        setButtonTypeface(this.sheetView.findViewById(R.id.tab_vpn));
        setButtonTypeface(materialButton);
        if (this.countryAdapter != null) {
            this.countryAdapter.setVisible(this.sheetVisible && !this.residentialTab);
        }
    }

    /**
     * API 28 and later get weight 600 when the button is checked and 400 otherwise. Older versions switch
     * between the medium and regular families.
     */
    public static void setButtonTypeface(final MaterialButton materialButton) {
        materialButton.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), materialButton.isChecked() ? 600 : 400, false) : Typeface.create(materialButton.isChecked() ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.sheet_select_countries, viewGroup, false);
        this.sheetView = inflate;
        // Residential counts as enabled only when cached data belongs to the current login, and as
        // ready only when that data is also a residential account.
        this.residentialEnabled = (this.pendingCountries != null && Objects.equals(this.pendingLoginData, AppHelpers.getLoginData()));
        this.residentialReady = (this.residentialEnabled && this.pendingCountries.isResidentialAccount());
        // A saved tab from a recreated sheet takes precedence over the stored preference.
        this.residentialTab = ((bundle != null) ? bundle.getBoolean("residential_tab", false) : AppHelpers.isResidentialSelected());
        this.tabGroup = inflate.findViewById(R.id.service_tabs);
        (this.residentialPanel = new ResidentialLocationsController(inflate.findViewById(R.id.residential_panel), new ActionTask(this, 1), new ActionTask(this, 2))).render();
        final ResidentialLocationsController residentialPanel = this.residentialPanel;
        residentialPanel.refreshTask = new RecheckTask(3);
        residentialPanel.onSelect = new ResultConsumer(0, this);
        // The listener is registered before the check call below, so that call can reach
        // updateTabPanels.
        this.tabGroup.addOnButtonCheckedListener(new TabToggleListener(this));
        if (this.residentialEnabled) {
            // Clears the residential tab only when residential is enabled but not ready. Example:
            // enabled, not ready and residential preferred gives the VPN tab.
            this.residentialTab &= this.residentialReady;
        }
        AppUtils.getPrefs().registerOnSharedPreferenceChangeListener(this.prefsListener);
        this.tabGroup.check(this.residentialTab ? R.id.tab_residential : R.id.tab_vpn);
        this.residentialPanel.updateLocations(this.panelState);
        this.countryList = inflate.findViewById(R.id.recycler_countries);
        this.loadingView = inflate.findViewById(R.id.countries_loading);
        this.countryList.setLayoutManager(new LinearLayoutManager(inflate.getContext()));
        // Must follow the list and spinner lookups above, because loading and applying countries
        // use both views.
        this.loadCountries();
        this.countryList.setItemAnimator(null);
        this.countryList.addItemDecoration(new BottomSpacingDecoration(8));
        return inflate.getRootView();
    }
}
