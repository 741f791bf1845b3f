package com.lanvonia.vpn.client.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonObject;
import com.lanvonia.vpn.client.Api.StandIns;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.core.AppHelpers;
import app.model.ServerGroup;
import app.storage.AppUtils;
import app.testing.Host;
import libexclavecore.V2RayInstance;
import stubs.ApiServer;
import stubs.Tun2Socks;
import stubs.TunDevice;

/** J5 connect, J6 disconnect, J20 the connected screen, J15 mock location, through GeneralVpnService. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    ApiServer api;
    Application app;

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        app = Host.bindServices();
        StandIns.storeCredentials("demo", "demo-pass");
        AppUtils.putString("test_url", api.testUrl());
        V2RayInstance.requests.clear();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    static void storeCatalog(JsonObject catalog) {
        // The catalog JSON goes in as the logged-in user's data under the login key.
        AppUtils.putString(AppHelpers.loginKey("data"), catalog.toString());
    }

    /** Remembers server (country) id as the chosen one of group id, as a row click does. */
    public static void choose(long groupId, long serverId) {
        ServerGroup group = new ServerGroup();
        group.id = groupId;
        // Both the group's own last server and the last group are saved.
        // connectedScreenShowsTheServerAndDisconnects relies on the group's value winning over the
        // global last_server_id.
        AppHelpers.saveGroupLastServerId(group, serverId);
        AppUtils.putLong(AppHelpers.loginKey("last_group_id"), groupId);
    }

    /** Taps Connect on the home screen and waits until the service settles. */
    public static MainActivity connect() {
        MainActivity main = Host.start(MainActivity.class);
        main.connectButton.performClick();
        // Settles either way: the activity finishes once it has opened the connected screen, or
        // service and activity both reach state 4081 with no attempt under way. That is the state
        // the failed attempt in refusedConsentAndUnusableServersEndTheAttempt ends in.
        Host.idleUntil(() -> main.isFinishing() || Host.vpn.state == 4081 && main.vpnState == 4081 && !main.connecting);
        return main;
    }

    /** The connected screen the home screen opened. */
    public static ConnectedActivity connectedScreen() {
        // nextActivity consumes the intent, so a later nextStarted call sees only screens opened
        // after this one.
        Intent next = Host.nextActivity();
        assertEquals(ConnectedActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectedActivity.class, next).setup().get();
    }

    /** J5: Connect runs the chosen country's servers in the core and opens the tunnel without this app. */
    @Test
    public void connectRunsTheChosenServersAndOpensTheConnectedScreen() {
        storeCatalog(api.catalog(api.account("demo")));
        choose(1, 11);

        MainActivity main = connect();
        assertEquals(4082, Host.vpn.state);
        assertTrue(main.isFinishing());
        String config = ((V2RayInstance) Host.vpn.core.core).config;
        // Germany's servers but the one allowing insecure TLS, which the smart config leaves out.
        assertTrue(config.contains("\"port\":10012"));
        assertFalse(config.contains("\"port\":10011") || config.contains("\"port\":10013"));
        assertTrue(Tun2Socks.running);
        // The tunnel forwards to the core's local SOCKS inbound on port 2080, the port the
        // connectivity test's requests are recorded under.
        assertEquals("127.0.0.1:2080", Tun2Socks.socks);
        TunDevice tun = TunDevice.established.get(0);
        // One default route sends all IPv4 traffic into the tunnel, while the app's own package is
        // kept out of it.
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of(app.getPackageName()), tun.disallowedApps);
        assertEquals(".Activity.ConnectedActivity", Host.nextStarted());
    }

    /** J20 and J6: the connected screen names the server, counts the time and plays; Disconnect stops all. */
    @Test
    public void connectedScreenShowsTheServerAndDisconnects() throws Exception {
        storeCatalog(api.catalog(api.account("demo")));
        // Server 12 is chosen for group 1 while the global last server stays 11, so the screen
        // must name the group's choice.
        choose(1, 12);
        // The global last server is another one, as after choosing another group.
        AppUtils.putLong(AppHelpers.loginKey("last_server_id"), 11);
        connect();
        // A phone of the middle tier, which App.onCreate finds from 4 GB of memory, plays the animation.
        App.performanceTier = 2;
        ConnectedActivity connected = connectedScreen();
        assertEquals("Netherlands", connected.selectedCountryText.getText().toString());
        assertEquals(View.VISIBLE, connected.countryFlagView.getVisibility());
        assertTrue(connected.durationView.running);
        String before = connected.durationView.getText().toString();
        // A real second and a second of looper time both pass, so the shown duration changes
        // whichever clock it follows.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, connected.durationView.getText().toString());
        // The animation view is the button's last child.
        LottieAnimationView animation = (LottieAnimationView) connected.disconnectButton.getChildAt(connected.disconnectButton.getChildCount() - 1);
        // Playback can only be checked once the composition has loaded.
        Host.idleUntil(() -> animation.getComposition() != null);
        // Robolectric never shows the window, so its views stay invisible: shown, the animation plays.
        animation.getDrawable().setVisible(true, false);
        assertTrue(animation.isAnimating());

        connected.disconnectButton.performClick();
        Host.idleUntil(connected::isFinishing);
        assertEquals("Disconnecting", connected.statusText.getText().toString());
        assertEquals(4081, Host.vpn.state);
        assertEquals(".Activity.MainActivity", Host.nextStarted());
        assertNull(Host.vpn.core);
        assertNull(Host.vpn.vpnInterface);
        assertFalse(Tun2Socks.running);
    }

    /** J20: the connectivity test pings each site through the core's SOCKS inbound, which refuses them. */
    @Test
    public void connectivityTestPingsThroughTheVpn() {
        storeCatalog(api.catalog(api.account("demo")));
        connect();
        ConnectedActivity connected = connectedScreen();
        // Opens the connectivity dialog, whose list holds one row per site.
        connected.connectivityTestButton.performClick();
        RecyclerView rows = connected.alertDialog.findViewById(R.id.recycler_connectivity);
        // Allows up to 30 seconds, since each of the four pings must fail before its row shows
        // Failed.
        Host.idleUntil(() -> rows.getChildCount() == 4 && texts(rows, R.id.txt_result).stream().allMatch("Failed"::equals), 30_000);
        assertEquals(List.of("Failed", "Failed", "Failed", "Failed"), texts(rows, R.id.txt_result));
        // Only requests recorded under the 2080 inbound count, which shows the pings went through
        // the VPN's core.
        List<String> asked = V2RayInstance.requests.stream().filter(r -> r.startsWith("2080>")).collect(Collectors.toList());
        assertEquals(4, asked.size());
        // Each of the four sites is asked for on port 443.
        assertTrue(asked.stream().allMatch(r -> r.endsWith(":443")));
    }

    static List<String> texts(RecyclerView rows, int id) {
        // Reads only the rows laid out as children, not every adapter item; here the count of 4
        // shows all four are present.
        return java.util.stream.IntStream.range(0, rows.getChildCount())
                .mapToObj(i -> ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString())
                .collect(Collectors.toList());
    }

    /** J15: with mock location on, the connection puts GPS at the server's location; disconnecting removes it. */
    @Test
    public void mockLocationFollowsTheConnection() {
        storeCatalog(api.catalog(api.account("demo")));
        choose(1, 11);
        // Granted before the toggle, so turning on mock location needs no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Host.start(MainActivity.class);
        main.mockGpsWrapper.performClick();
        assertTrue(main.mockGpsSwitch.isChecked());
        main.connectButton.performClick();
        Host.idleUntil(main::isFinishing);
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        // The tolerances of 0.02 and 0.03 degrees allow the mocked fix to sit near, not exactly
        // at, the expected coordinates.
        Location gps = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertEquals(52.52, gps.getLatitude(), 0.02);
        assertEquals(13.405, gps.getLongitude(), 0.03);

        // The stop intent goes straight to the service's onStartCommand with startId 1, without
        // any screen.
        Host.vpn.onStartCommand(new Intent("ACTION_STOP"), 0, 1);
        // Waits until the mocked fix is gone from the GPS provider.
        Host.idleUntil(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null);
        assertNull(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /** The VPN consent screen the activity opened (request 15), past the notification permission's (101). */
    static ShadowActivity.IntentForResult consentAsked(MainActivity main) {
        ShadowActivity.IntentForResult asked;
        // Each call consumes one request; the loop skips the notification permission request the
        // first screen can make.
        do asked = shadowOf(main).getNextStartedActivityForResult();
        while (asked.requestCode == 101);
        assertEquals(15, asked.requestCode);
        return asked;
    }

    /** J5: refused consent explains and offers to ask again; a selection no server of which works ends in a toast. */
    @Test
    public void refusedConsentAndUnusableServersEndTheAttempt() {
        // The server's Netherlands entries carry links no core can use.
        api.data.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("servers").get(1).getAsJsonObject()
                .getAsJsonArray("servers").forEach(s -> s.getAsJsonObject().addProperty("link", "broken"));
        // The catalog is built after the links were broken, so the stored copy carries them;
        // get(1) of group 0 is the entry choose(1, 12) selects.
        storeCatalog(api.catalog(api.account("demo")));
        choose(1, 12);
        // A non-null prepare result makes the app ask for consent before connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));
        MainActivity main = Host.start(MainActivity.class);
        main.connectButton.performClick();
        ShadowActivity.IntentForResult consent = consentAsked(main);
        // Refusing consent opens the explanation dialog instead of connecting.
        shadowOf(main).receiveResult(consent.intent, android.app.Activity.RESULT_CANCELED, null);
        AlertDialog dialog = main.alertDialog;
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("In order to use"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's action run, after which a second consent request must
        // be queued.
        shadowOf(Looper.getMainLooper()).idle();
        consent = consentAsked(main);

        shadowOf(main).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        // The attempt is over once the toast shows and the activity is back in state 4081; by then
        // the progress dialog is gone.
        Host.idleUntil(() -> "Cannot find working server.".equals(ShadowToast.getTextOfLatestToast()) && main.vpnState == 4081);
        assertEquals("Cannot find working server.", ShadowToast.getTextOfLatestToast());
        assertEquals(4081, Host.vpn.state);
        assertNull(main.progressDialog);

        // Connect works again: with consent and a usable country it connects.
        ShadowVpnService.setPrepareResult(null);
        // Consent is no longer needed, and group 1 now points at server 11, whose links are
        // usable.
        choose(1, 11);
        main.connectButton.performClick();
        Host.idleUntil(main::isFinishing);
        assertEquals(4082, Host.vpn.state);
    }
}
