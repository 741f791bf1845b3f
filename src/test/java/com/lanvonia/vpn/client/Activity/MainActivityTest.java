/*
 * Drives the home screen under Robolectric. Each test stores credentials and a catalog taken from
 * the local API server, starts MainActivity through Host, then clicks views and checks texts,
 * visibilities and stored preferences. The helpers reach the country sheet fragment by its tag and
 * read only the RecyclerView children that are attached, so a row must be laid out before it can
 * be found. Lists publish after delays, so every check first advances the main looper with pass or
 * polls a condition with Host.idleUntil. setUp must run first: it restarts the API, binds
 * services, resets the shared CountryRefresher and points test_url at this run's server.
 */
package com.lanvonia.vpn.client.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.lanvonia.vpn.client.Api.StandIns;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;
import com.lanvonia.vpn.client.Residential.ResidentialManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.adapters.GroupViewHolder;
import app.adapters.LocationViewHolder;
import app.adapters.ServerItem;
import app.adapters.ServerRowHolder;
import app.core.AppHelpers;
import app.garderio.ErrorFormatter;
import app.probe.CountryRefresher;
import app.residential.ResidentialLocationsController;
import app.sheets.CountrySelectSheet;
import app.sheets.LogoutSheet;
import app.storage.AppUtils;
import app.testing.Host;
import libexclavecore.V2RayInstance;
import stubs.ApiServer;

/** The home screen (J4), its group menu (J7), country sheet (J8), residential tab (J10) and log out (J19). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new server is started for each test in setUp; tests edit its data JsonObject to change
     * what the app's next fetch returns.
     */
    ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        Host.bindServices();
        // CountryRefresher is a process-wide INSTANCE, so it is reset here and each test starts
        // from that state rather than from whatever the previous test left.
        CountryRefresher.INSTANCE.reset();
        // Stored under test_url so any code reading that key reaches this run's server and its
        // port.
        AppUtils.putString("test_url", api.testUrl());
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** A logged-in user's home screen, as a login and the version check leave it. */
    MainActivity home(String username) {
        StandIns.storeCredentials(username, username + "-pass");
        // The account's catalog JSON goes under the login-scoped data key, as a login leaves it;
        // it must be in place before Host.start on the next line.
        AppUtils.putString(AppHelpers.loginKey("data"), api.catalog(api.account(username)).toString());
        return Host.start(MainActivity.class);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** Runs the main looper for the time given (the lists publish after short delays). */
    static void pass(long millis) {
        // idleFor moves the main looper clock forward by millis and runs every task due by then,
        // including posted delayed tasks, which a plain idle would not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static CountrySelectSheet openCountries(MainActivity main) {
        main.countryLayout.performClick();
        // Polls until the fragment is attached and its adapter is set; checking sheet first keeps
        // countryAdapter from being read on a null sheet.
        Host.idleUntil(() -> sheet(main) != null && sheet(main).countryAdapter != null);
        // A further 50 ms lets the delayed publish fill the list before callers read its rows.
        pass(50);
        return sheet(main);
    }

    static CountrySelectSheet sheet(MainActivity main) {
        // Null while no sheet is shown or once it is dismissed; tests poll for null to detect that
        // a choice closed the sheet.
        return (CountrySelectSheet) main.getSupportFragmentManager().findFragmentByTag("select_country_dialog_fragment");
    }

    static List<ServerRowHolder> rows(CountrySelectSheet sheet) {
        List<ServerRowHolder> rows = new ArrayList<>();
        RecyclerView list = sheet.countryList;
        // Only attached children are read, so rows scrolled out of view are missing; the cast
        // throws if a child holds some other view holder.
        for (int i = 0; i < list.getChildCount(); i++) rows.add((ServerRowHolder) list.getChildViewHolder(list.getChildAt(i)));
        return rows;
    }

    static ServerRowHolder row(CountrySelectSheet sheet, String name) {
        // Returns the first row whose name matches exactly, else null; callers dereference it at
        // once, so a missing row fails as a NullPointerException.
        for (ServerRowHolder row : rows(sheet)) if (text(row.binding.nameText).equals(name)) return row;
        return null;
    }

    static List<String> names(CountrySelectSheet sheet) {
        List<String> names = new ArrayList<>();
        for (ServerRowHolder row : rows(sheet)) names.add(text(row.binding.nameText));
        return names;
    }

    /** Every country row shows a ping with its signal bars. */
    static boolean scanned(CountrySelectSheet sheet) {
        // The 20 ms pass first lets pending list updates land before the rows are inspected.
        pass(20);
        for (ServerRowHolder row : rows(sheet)) {
            // The Fastest row is exempt; any other row whose signal layout isn't visible has no
            // ping yet, so the scan counts as unfinished.
            if (!row.isFastestEntry && row.binding.signalLayout.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** J4: the group, the selection ("Fastest Connection" or the country) and its flag. */
    @Test
    public void homeShowsGroupAndSelection() {
        MainActivity main = home("demo");
        assertEquals("demo", text(main.usernameText));
        assertEquals("Standard", text(main.selectedGroupText));
        assertEquals(View.VISIBLE, main.groupLayout.getVisibility());
        assertEquals("Fastest Connection", text(main.selectedCountryText));
        assertEquals(View.VISIBLE, main.electricIcon.getVisibility());
        // With nothing remembered, Fastest is shown through the electric icon and the flag stays
        // hidden.
        assertEquals(View.GONE, main.selectedCountryFlag.getVisibility());

        // Server id 12 is remembered for the fastest group; the activity restarted below must read
        // it back and show Netherlands with its flag.
        AppHelpers.saveGroupLastServerId(main.serverList.selectFastestGroup(), 12);
        main = Host.start(MainActivity.class);
        // An effectively final copy, since main is reassigned but the lambda below needs a fixed
        // reference.
        MainActivity shown = main;
        assertEquals("Netherlands", text(main.selectedCountryText));
        assertEquals(View.VISIBLE, main.selectedCountryFlag.getVisibility());
        // The flag drawable is set only after a later main-looper step, so the test polls for it.
        assertTrue(Host.idleUntil(() -> shown.selectedCountryFlag.getDrawable() != null));

        // The remembered country has no servers now, though one is still stored: its name shows.
        api.data.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("servers").get(1).getAsJsonObject().remove("servers");
        // last_url_id is set to 1 under the login key before a fresh home screen is started on the
        // next line.
        AppUtils.putLong(AppHelpers.loginKey("last_url_id"), 1);
        assertEquals("Netherlands", text(home("demo").selectedCountryText));
    }

    /** J7: the group row's menu lists the groups; choosing one shows it with its countries. */
    @Test
    public void groupMenuSwitchesTheGroup() {
        MainActivity main = home("demo");
        main.groupLayout.performClick();
        // 200 ms lets the popup open and its list lay out before the rows are counted.
        pass(200);
        assertTrue(main.countryPopup.popupWindow.isShowing());
        RecyclerView groups = main.countryPopup.contentView;
        // Two groups are listed; child 1 is Gaming, so the order of groups in the catalog matters.
        assertEquals(2, groups.getChildCount());
        GroupViewHolder gaming = (GroupViewHolder) groups.getChildViewHolder(groups.getChildAt(1));
        assertEquals("Gaming", text(gaming.nameText));
        gaming.itemView.performClick();
        // Choosing a group must dismiss the popup at once, with no extra looper time.
        assertFalse(main.countryPopup.popupWindow.isShowing());
        assertEquals("Gaming", text(main.selectedGroupText));
        // After the switch the sheet lists only the Fastest row and Gaming's one country.
        assertEquals(List.of("Fastest Connection", "Finland"), names(openCountries(main)));
    }

    /**
     * J8: the sheet lists the group's countries (one without mock locations too); the scan shows
     * their pings; a country, then Fastest, is chosen; rescan drops the results and scans again.
     */
    @Test
    public void countrySheetScansAndSelects() {
        MainActivity main = home("demo");
        CountrySelectSheet sheet = openCountries(main);
        // The Fastest row heads the list; the countries are ordered by their pings.
        assertEquals(Set.of("Fastest Connection", "Germany", "Netherlands"), new HashSet<>(names(sheet)));
        assertEquals("Fastest Connection", names(sheet).get(0));
        // Scans can run long, so this poll gets 30 s instead of the default timeout.
        assertTrue(Host.idleUntil(() -> scanned(sheet), 30_000));
        ServerRowHolder germany = row(sheet, "Germany");
        assertNotNull(germany.binding.flagImage.getDrawable());
        // The ping text must parse as a whole number of at least 0; a non-numeric text throws
        // here.
        assertTrue(Long.parseLong(text(germany.binding.pingText)) >= 0);
        assertEquals(View.GONE, germany.binding.pingUnavailableLayout.getVisibility());
        // Rebound to a server without a ping, the row says so and drops the old ping.
        ServerRowHolder.bind(germany, new ServerItem(germany.boundItem.server, null, 0L, false, false, 0L, false));
        assertEquals(View.VISIBLE, germany.binding.pingUnavailableLayout.getVisibility());
        assertEquals(View.GONE, germany.binding.pingText.getVisibility());
        // Rebinding with the adapter's own item at the row's position puts the real ping back
        // before the row is clicked.
        ServerRowHolder.bind(germany, (ServerItem) germany.owner.itemAt(germany.getBindingAdapterPosition()));

        germany.binding.rowLayout.performClick();
        assertTrue(Host.idleUntil(() -> sheet(main) == null));
        assertEquals("Germany", text(main.selectedCountryText));
        // Germany's server id 11 is saved under last_server_id; getLong2's default of -1 makes an
        // unsaved key fail.
        assertEquals(11, AppUtils.getLong2(AppHelpers.loginKey("last_server_id"), -1));

        CountrySelectSheet again = openCountries(main);
        row(again, "Fastest Connection").binding.rowLayout.performClick();
        assertTrue(Host.idleUntil(() -> sheet(main) == null));
        assertEquals("Fastest Connection", text(main.selectedCountryText));

        // Rescan: the Fastest row's reset button drops the stored results and scans every country again.
        CountrySelectSheet third = openCountries(main);
        assertTrue(Host.idleUntil(() -> scanned(third), 30_000));
        // On the Fastest row, fastestLayout is the reset control; it must be enabled once the scan
        // has finished.
        View reset = row(third, "Fastest Connection").binding.fastestLayout;
        assertTrue(reset.isEnabled());
        long generation = CountryRefresher.INSTANCE.generation;
        reset.performClick();
        // A click must raise the refresher's generation counter, which marks a new scan round.
        assertTrue(CountryRefresher.INSTANCE.generation > generation);
        // resultKey("") gives the common prefix of every stored result key, so no preference key
        // may start with it after the reset.
        assertTrue(AppUtils.getPrefs().getAll().keySet().stream().noneMatch(k -> k.startsWith(ErrorFormatter.resultKey(""))));
        // The new scan must fill every row again and re-enable the reset control before the test
        // ends.
        assertTrue(Host.idleUntil(() -> scanned(third) && row(third, "Fastest Connection").binding.fastestLayout.isEnabled(), 30_000));
    }

    /** The country sheet's residential tab, once the subscription is fetched. */
    static ResidentialLocationsController residentialTab(MainActivity main) {
        CountrySelectSheet sheet = openCountries(main);
        sheet.sheetView.findViewById(R.id.tab_residential).performClick();
        // The tab click must switch the sheet into residential mode at once; the listing itself
        // waits for the fetch below.
        assertTrue(sheet.residentialTab);
        // ResidentialManager's catalog stays null until the subscription fetch completes, so the
        // panel is returned only after it is set.
        assertTrue(Host.idleUntil(() -> ResidentialManager.INSTANCE.catalog != null, 30_000));
        return sheet.residentialPanel;
    }

    static List<LocationViewHolder> locations(ResidentialLocationsController panel) {
        pass(20);
        List<LocationViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < panel.locationsList.getChildCount(); i++) {
            rows.add((LocationViewHolder) panel.locationsList.getChildViewHolder(panel.locationsList.getChildAt(i)));
        }
        return rows;
    }

    /** Both locations are listed, each with its ping. */
    static boolean measured(ResidentialLocationsController panel) {
        List<LocationViewHolder> rows = locations(panel);
        // True only with exactly two rows, each ping text ending in " ms"; a row still without a
        // ping makes it false.
        return rows.size() == 2 && rows.stream().allMatch(row -> text(row.pingView).endsWith(" ms"));
    }

    static LocationViewHolder location(ResidentialLocationsController panel, String country) {
        for (LocationViewHolder row : locations(panel)) if (text(row.countryView).equals(country)) return row;
        return null;
    }

    /**
     * J10: the residential tab lists the subscription's locations (one per ASN) with their pings and
     * the traffic left; Check again scans anew; the chosen location is shown at home, and Connect
     * connects through its nodes.
     */
    @Test
    public void residentialLocationIsListedChosenAndConnected() {
        MainActivity main = home("home");
        ResidentialLocationsController panel = residentialTab(main);
        assertTrue(Host.idleUntil(() -> measured(panel), 30_000));
        // The card title shows the remaining traffic from the account's subscription.
        assertEquals("3.5 GB left", text(panel.card.titleView));
        LocationViewHolder germany = location(panel, "Germany");
        assertEquals("AS3320 Telekom", text(germany.networkView));

        ResidentialManager manager = ResidentialManager.INSTANCE;
        assertTrue(Host.idleUntil(() -> panel.checkAgainButton.isEnabled()));
        // revision is recorded so that Check again can be shown to start a new round by raising
        // it.
        long round = manager.revision;
        panel.checkAgainButton.performClick();
        assertTrue(manager.revision > round);
        // activeScan returns to null once the new round ends; until then the result could still
        // change.
        assertTrue(Host.idleUntil(() -> measured(panel) && manager.activeScan == null, 30_000));

        location(panel, "Germany").itemView.performClick();
        assertTrue(Host.idleUntil(() -> sheet(main) == null));
        // Choosing a residential location switches the home group to Residential VPN as well as
        // the country.
        assertEquals("Residential VPN", text(main.selectedGroupText));
        assertEquals("Germany", text(main.selectedCountryText));

        // With a null prepare result, VpnService.prepare reports that no consent is needed, so
        // Connect goes on without a permission dialog.
        ShadowVpnService.setPrepareResult(null);
        main.connectButton.performClick();
        // Waits until Host's VPN service exists, reports state 4082 and MainActivity has finished,
        // having handed over to the next screen.
        assertTrue(Host.idleUntil(() -> Host.vpn != null && Host.vpn.state == 4082 && main.isFinishing()));
        // Each node of the location is an outbound of the connection; the other location's isn't.
        String config = ((V2RayInstance) Host.vpn.core.core).config;
        // Ports 10021 and 10022 must appear and 10023 must not; the existing comment above gives
        // the reason.
        assertTrue(config.contains("\"port\":10021") && config.contains("\"port\":10022"));
        assertFalse(config.contains("\"port\":10023"));
        App.performanceTier = 2;
        ConnectedActivity connected = ConnectTest.connectedScreen();
        assertEquals("Germany", text(connected.selectedCountryText));
    }

    /** J19: Log out in the drawer asks first; accepting clears the session and returns to Splash. */
    @Test
    public void logoutAsksThenReturnsToSplash() {
        MainActivity main = home("demo");
        main.findViewById(R.id.nav_logout).performClick();
        // The logout sheet is shown through the fragment manager, so it appears only after looper
        // time; the test polls for its tag.
        Host.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("logout_dialog_fragment") != null);
        LogoutSheet sheet = (LogoutSheet) main.getSupportFragmentManager().findFragmentByTag("logout_dialog_fragment");
        assertTrue(sheet.getDialog().isShowing());
        // The username is checked before accepting so that the empty value after logout is shown
        // to be a change.
        assertEquals("demo", AppHelpers.getUsername());

        sheet.acceptButton.performClick();
        // Accepting must finish MainActivity and start SplashActivity, whose short class name
        // Host.nextStarted returns.
        assertTrue(main.isFinishing());
        assertEquals(".Activity.SplashActivity", Host.nextStarted());
        assertEquals("", AppHelpers.getUsername());
        // A session created after logout must have a null delegate, so no earlier login carries
        // over.
        assertNull(App.createSession().delegate);
        // A freshly started splash must offer the login sheet again.
        assertNotNull(SplashActivityTest.loginSheet(Host.start(SplashActivity.class)));
    }

    /** J10's limits: a used-up account shows the limit reached, and Use VPN goes back to the VPN tab. */
    @Test
    public void usedUpTrafficShowsTheLimit() {
        MainActivity main = home("spent");
        ResidentialLocationsController panel = residentialTab(main);
        pass(20);
        // For the spent account, the panel shows the limit message in place of a list.
        assertEquals("Traffic limit reached", text(panel.root.findViewById(R.id.residential_empty_title)));
        // The locations list is hidden rather than left empty.
        assertEquals(View.GONE, panel.locationsList.getVisibility());
        View useVpn = panel.root.findViewById(R.id.residential_use_vpn);
        assertEquals(View.VISIBLE, useVpn.getVisibility());
        useVpn.performClick();
        CountrySelectSheet sheet = sheet(main);
        // Use VPN must leave the same sheet open but switch it out of residential mode, showing
        // the regular VPN panel.
        assertFalse(sheet.residentialTab);
        assertEquals(View.VISIBLE, sheet.sheetView.findViewById(R.id.regular_vpn_panel).getVisibility());
    }

    /** A later fetch with no usable line keeps the listed locations, marked stale, and nothing crashes. */
    @Test
    public void unusableSubscriptionKeepsTheLastLocations() {
        MainActivity main = home("home");
        ResidentialLocationsController panel = residentialTab(main);
        assertTrue(Host.idleUntil(() -> measured(panel), 30_000));
        JsonArray unusable = new JsonArray();
        unusable.add("no proxy link here");
        // The residential field is replaced with an array whose only line is not a proxy link, so
        // the next fetch yields nothing usable.
        api.data.add("residential", unusable);

        // The refresh timer fetches the subscription again.
        pass(61_000);
        ResidentialManager manager = ResidentialManager.INSTANCE;
        // stale must become true once the refetch finds no usable line.
        assertTrue(Host.idleUntil(() -> manager.stale));
        // The listing measured before stays in place, with both pings and the same traffic text.
        assertTrue(measured(panel));
        assertEquals("3.5 GB left", text(panel.card.titleView));
    }
}
