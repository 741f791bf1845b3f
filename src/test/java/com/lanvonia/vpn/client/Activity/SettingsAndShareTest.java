/*
 * Tests the per-app, Smart DNS, Smart IP, content-blocking and LAN-sharing settings by connecting
 * and then reading what the tunnel and core were given. setUp stores the demo account and its
 * catalog, points test_url at the local API server and clears V2RayInstance.requests. Each test
 * switches a setting through the UI, connects with ConnectTest.connect, then inspects the JSON
 * config the core received (its routing rules and outbounds) or the disallowed apps of the tunnel
 * TunDevice established. disconnect delivers ACTION_STOP straight to the VPN service and waits for
 * the core to clear; a setting that applies only to the next connection is checked after a
 * disconnect and a reconnect.
 */
package com.lanvonia.vpn.client.Activity;

import static com.lanvonia.vpn.client.Activity.ConnectTest.connect;
import static com.lanvonia.vpn.client.Activity.ConnectTest.connectedScreen;
import static com.lanvonia.vpn.client.Activity.ConnectTest.storeCatalog;
import static com.lanvonia.vpn.client.Activity.ConnectTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvonia.vpn.client.Api.StandIns;
import com.lanvonia.vpn.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import app.core.AppHelpers;
import app.garderio.CoreController;
import app.sheets.PerAppSheet;
import app.sheets.RouterSheet;
import app.storage.AppUtils;
import app.testing.Host;
import libexclavecore.V2RayInstance;
import stubs.ApiServer;
import stubs.TunDevice;

/** J12 per-app, J13 Smart DNS, J14 Smart IP AI, J16 content blocking, J21 sharing over LAN. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndShareTest {
    ApiServer api;
    /**
     * The application returned by Host.bindServices; its package manager and system services are
     * shadowed in the tests below.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        app = Host.bindServices();
        StandIns.storeCredentials("demo", "demo-pass");
        AppUtils.putString("test_url", api.testUrl());
        // The request log is shared across tests, so it is cleared here; the share test's
        // containsAll then reflects only its own traffic.
        V2RayInstance.requests.clear();
        storeCatalog(api.catalog(api.account("demo")));
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** An app with a launcher activity, as a phone has them. */
    void install(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the package a fixed display label, which the per-app sheet shows
        // and sorts by.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a MAIN/LAUNCHER filter makes the package answer
        // launcher-activity queries, not only appear as installed.
        packages.addIntentFilterForActivity(main, launcher);
    }

    static JsonObject config() {
        // Parses the config string of the current core; this throws when no connection is up,
        // since Host.vpn.core is then null.
        return JsonParser.parseString(((V2RayInstance) Host.vpn.core.core).config).getAsJsonObject();
    }

    static List<JsonObject> rules(JsonObject config) {
        List<JsonObject> rules = new ArrayList<>();
        // Copies routing.rules into a list so that the tests can stream and index it.
        config.getAsJsonObject("routing").getAsJsonArray("rules").forEach(r -> rules.add(r.getAsJsonObject()));
        return rules;
    }

    static void disconnect() {
        // ACTION_STOP is passed straight to onStartCommand with startId 1, then the helper waits
        // for state 4081 and a cleared core.
        Host.vpn.onStartCommand(new Intent("ACTION_STOP"), 0, 1);
        Host.idleUntil(() -> Host.vpn.state == 4081 && Host.vpn.core == null);
    }

    /** J12: the sheet lists, filters, checks and unchecks the installed apps; the tunnel leaves out the unchecked. */
    @Test
    public void perAppSheetPicksTheAppsTheTunnelLeavesOut() throws Exception {
        install("org.example.maps", "Maps");
        install("org.example.browser", "Browser");
        install("org.example.chat", "Chat");
        MainActivity main = Host.start(MainActivity.class);
        // Per-app is turned on first, before the per-app sheet is opened from the drawer.
        main.perAppSwitch.performClick();
        main.findViewById(R.id.nav_perapp).performClick();
        // idle commits the fragment transaction so the sheet can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        PerAppSheet sheet = (PerAppSheet) main.getSupportFragmentManager().findFragmentByTag("per_app_dialog_fragment");
        Host.idleUntil(() -> sheet.appList.getChildCount() == 3);
        // Rows are ordered by label, so later indexes rely on this order: index 2 is Maps.
        assertEquals(List.of("Browser", "Chat", "Maps"), texts(sheet.appList, R.id.txt_app_name));
        sheet.searchInput.setText("ch");
        Host.idleUntil(() -> sheet.appList.getChildCount() == 1);
        assertEquals(List.of("Chat"), texts(sheet.appList, R.id.txt_app_name));
        sheet.searchInput.setText("");
        Host.idleUntil(() -> sheet.appList.getChildCount() == 3);

        sheet.uncheckAllButton.performClick();
        // Uncheck all stores every listed package, comma-joined, under disabled_apps.
        assertEquals(Set.of("org.example.browser", "org.example.chat", "org.example.maps"), Set.of(AppUtils.getString3("disabled_apps", "").split(",")));
        sheet.checkAllButton.performClick();
        // Check all stores an empty string; the null default means the key must exist rather than
        // be absent.
        assertEquals("", AppUtils.getString3("disabled_apps", null));
        Host.idleUntil(() -> texts(sheet.appList, R.id.txt_description).stream().allMatch("The application traffic is included."::equals));
        ((CompoundButton) sheet.appList.getChildAt(2).findViewById(R.id.sw_app_status)).performClick();
        // The value keeps a trailing comma after each package, so one unchecked app reads
        // "org.example.maps,".
        assertEquals("org.example.maps,", AppUtils.getString3("disabled_apps", null));
        assertEquals("The application traffic is not included.", texts(sheet.appList, R.id.txt_description).get(2));

        sheet.dismiss();
        main.connectButton.performClick();
        Host.idleUntil(main::isFinishing);
        // The first established tunnel disallows the app's own package first, then the one
        // unchecked app.
        assertEquals(List.of(app.getPackageName(), "org.example.maps"), TunDevice.established.get(0).disallowedApps);
    }

    /** J13: Smart DNS turns per-app off and locks it, says when it applies, and the next connection sends only DNS through the VPN. */
    @Test
    public void smartDnsTurnsPerAppOffAndSendsOnlyDnsThroughTheVpn() {
        // Per-app starts on so that Smart DNS can be seen turning it off and locking its toggle.
        AppUtils.putBoolean(AppHelpers.loginKey("per_app_enable"), true);
        connect();
        ConnectedActivity connected = connectedScreen();
        assertTrue(connected.perAppToggle.isChecked());
        connected.findViewById(R.id.switch_dns_filtering).performClick();
        assertFalse(AppHelpers.isPerAppEnabled());
        assertFalse(connected.perAppToggle.isChecked());
        assertFalse(connected.perAppToggle.isEnabled());
        assertEquals(app.getString(R.string.smart_dns_applies_next_connection), ShadowToast.getTextOfLatestToast());

        // The toast says Smart DNS applies to the next connection, so the config is checked only
        // after a disconnect and reconnect.
        disconnect();
        connect();
        List<JsonObject> rules = rules(config());
        // Rules with a balancerTag are the ones routed through the VPN; each is labelled by its
        // port, or else by its inbound tags.
        List<String> throughVpn = rules.stream().filter(r -> r.has("balancerTag"))
                .map(r -> r.has("port") ? "port " + r.get("port").getAsString() : "inbound " + r.get("inboundTag"))
                .collect(Collectors.toList());
        // Only the health probe, the two DNS inbounds and port 853 go through the VPN, in that
        // order.
        assertEquals(List.of("inbound [\"server-health-probe\"]", "inbound [\"lanvonia-dns-race-v2\",\"lanvonia-dns-fallback-v2\"]", "port 853"), throughVpn);
        // The last rule sends everything else direct.
        assertEquals("direct", rules.get(rules.size() - 1).get("outboundTag").getAsString());
    }

    /** J14: with Smart IP on, the next config holds the catalog's AI servers and their domain rule; off, none. */
    @Test
    public void smartIpAddsTheAiServersOnlyWhenOn() {
        MainActivity main = Host.start(MainActivity.class);
        // Smart IP is switched on before connecting, since the config is built at connect time.
        main.smartIpSwitch.performClick();
        connect();
        JsonObject config = config();
        // Collects the outbound tags that start with ai-proxy-; exactly one must exist for this
        // catalog.
        List<String> ai = StreamSupport.stream(config.getAsJsonArray("outbounds").spliterator(), false)
                .map(o -> o.getAsJsonObject().get("tag").getAsString()).filter(t -> t.startsWith("ai-proxy-")).collect(Collectors.toList());
        assertEquals(List.of("ai-proxy-1"), ai);
        // The AI server's port 10016 must be present somewhere in the config.
        assertTrue(config.toString().contains("\"port\":10016"));
        // A rule must send the AI domain list to ai-balancer; the check uses one listed domain.
        assertTrue(rules(config).stream().anyMatch(r -> r.has("balancerTag") && r.get("balancerTag").getAsString().equals("ai-balancer")
                && r.getAsJsonArray("domain").contains(new JsonPrimitive("domain:openai.com"))));

        disconnect();
        main = Host.start(MainActivity.class);
        // A new MainActivity reads the switch back as on, so the setting persists between
        // activities.
        assertTrue(main.smartIpSwitch.isChecked());
        main.smartIpSwitch.performClick();
        connect();
        // Once it is off, no outbound or balancer whose name contains ai-proxy or ai-balancer may
        // remain anywhere in the config.
        assertFalse(config().toString().matches(".*ai-(proxy|balancer).*"));
    }

    /** J16: Router's dialog leads to the categories; turning one on while connected rebuilds the connection with it blocked. */
    @Test
    public void routerSheetBlocksACategoryInTheRebuiltConnection() {
        connect();
        ConnectedActivity connected = connectedScreen();
        connected.findViewById(R.id.nav_router).performClick();
        AlertDialog dialog = connected.alertDialog;
        // The dialog's positive button leads on to the router sheet; idle then lets the fragment
        // attach.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RouterSheet sheet = (RouterSheet) connected.getSupportFragmentManager().findFragmentByTag("router_dialog_fragment");
        // Waits for more than three rows so that the first four names can be compared.
        Host.idleUntil(() -> sheet.routesList.getChildCount() > 3);
        assertEquals(List.of("Google Advertisements", "Advertisements & Trackers", "Adult Content(+18)", "Socials"),
                texts(sheet.routesList, R.id.txt_route_name).subList(0, 4));
        // The current core is kept so the test can tell when the connection has been rebuilt.
        CoreController before = Host.vpn.core;
        assertFalse(config().toString().contains("social"));

        ((CompoundButton) sheet.routesList.getChildAt(3).findViewById(R.id.sw_route_status)).performClick();
        sheet.dismiss();
        // Dismissing the sheet applies the change while connected; the test waits for a different
        // core instance and state 4082.
        Host.idleUntil(() -> Host.vpn.core != null && Host.vpn.core != before && Host.vpn.state == 4082);
        JsonObject blocked = rules(config()).stream().filter(r -> r.has("outboundTag") && r.get("outboundTag").getAsString().equals("block") && r.has("domain"))
                .findFirst().get();
        // The block rule's domain list holds only the social-media category.
        assertEquals("[\"geosite:category-social-media-!cn\"]", blocked.getAsJsonArray("domain").toString());
    }

    /** J21: Share starts the LAN proxy through the VPN, shows, copies and encodes its links, and stops with the VPN. */
    @Test
    public void shareRunsThroughTheVpnUntilItStops() throws Exception {
        connect();
        ConnectedActivity connected = connectedScreen();
        connected.shareButton.performClick();
        // The share button's intent is taken and used below to build ProxyShareActivity with the
        // same extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyShareActivity.class.getName(), next.getComponent().getClassName());
        // The phone's Wi-Fi network, with the address LAN clients reach it at.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network wifi = Arrays.stream(connectivity.getAllNetworks())
                .filter(n -> connectivity.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI).findFirst().get();
        LinkProperties lan = new LinkProperties();
        lan.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        // The Wi-Fi network is given a link address, which the share screen is expected to show as
        // the LAN IP.
        shadowOf(connectivity).setLinkProperties(wifi, lan);
        ProxyShareActivity share = Robolectric.buildActivity(ProxyShareActivity.class, next).setup().get();
        // isBound turns true once the activity has bound to the proxy service, and only then is
        // the switch used.
        Host.idleUntil(() -> share.isBound);
        share.switchButton.performClick();
        assertTrue(Host.proxy.running);
        assertEquals("Stop Share Connection", share.switchButton.getText().toString());
        // While running, the proxy service holds a foreground notification with id 1112.
        assertEquals(1112, shadowOf(Host.proxy).getLastForegroundNotificationId());

        HttpURLConnection request = (HttpURLConnection) new URL(api.testUrl())
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8080)));
        // An HTTP request to the test URL through the proxy on port 8080 must get the server's
        // 204.
        assertEquals(204, request.getResponseCode());
        String target = "127.0.0.1:" + new URL(api.testUrl()).getPort();
        // Each request is logged as "inbound port>target"; entries for both 8080 and 2080 must
        // appear, and on failure the whole log is printed.
        assertTrue(V2RayInstance.requests.toString(), V2RayInstance.requests.containsAll(List.of("8080>" + target, "2080>" + target)));

        String address = share.httpIpText.getText().toString();
        assertEquals("192.168.1.23", address);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        share.copyHttpButton.performClick();
        // The copied HTTP link is built from the shown address and port 8080, followed by a fixed
        // name fragment.
        assertEquals("http://" + address + ":8080#LANVONIA HOTSPOT", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to clipboard.", ShadowToast.getTextOfLatestToast());
        share.copySocksButton.performClick();
        // The SOCKS link uses the same address and the same port, 8080.
        assertEquals("socks://" + address + ":8080#LANVONIA HOTSPOT", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        share.qrSocksButton.performClick();
        AlertDialog qr = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The QR dialog's view must be an ImageView holding a bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) shadowOf(qr).getView()).getDrawable()).getBitmap());

        disconnect();
        // Stopping the VPN must also stop the share proxy; the test polls because this happens
        // later on the looper.
        Host.idleUntil(() -> !Host.proxy.running);
        assertFalse(Host.proxy.running);
        try (Socket closed = new Socket("127.0.0.1", 8080)) {
            // If the connect succeeds, something still listens on 8080 and the test fails; a
            // ConnectException is the expected outcome.
            throw new AssertionError("the share proxy still listens");
        } catch (ConnectException expected) {
        }
        // The share screen must finish once sharing stops.
        assertTrue(share.isFinishing());
    }
}
