package com.lanvonia.vpn.client.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanvonia.vpn.client.Api.StandIns;
import com.lanvonia.vpn.client.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import app.core.AppHelpers;
import app.core.CredentialStore;
import app.model.ServerCatalog;
import app.sheets.LoginSheet;
import app.storage.AppUtils;
import app.testing.Host;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        Host.bindServices();
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    static LoginSheet loginSheet(SplashActivity splash) {
        // First waits until the fragment is attached, then returns it only if its dialog is
        // showing. A sheet that was added but already dismissed therefore counts as absent, just
        // like one that never appeared.
        Host.idleUntil(() -> splash.getSupportFragmentManager().findFragmentByTag("login_dialog_fragment") != null);
        LoginSheet sheet = (LoginSheet) splash.getSupportFragmentManager().findFragmentByTag("login_dialog_fragment");
        return sheet != null && sheet.getDialog().isShowing() ? sheet : null;
    }

    /** The API calls made (connection tests of earlier screens may still reach the test URL). */
    List<String> apiRequests() {
        List<String> calls = new ArrayList<>(api.requests);
        calls.removeIf(path -> !path.startsWith("api/"));
        return calls;
    }

    static AlertDialog shownDialog(SplashActivity splash) {
        // The activity keeps a single alertDialog field for the update, retry and sessions
        // dialogs. Each test therefore calls this right after the step that should open the next
        // dialog.
        Host.idleUntil(() -> splash.alertDialog != null && splash.alertDialog.isShowing());
        return splash.alertDialog;
    }

    /** J1: where the user lands: the login sheet, the home screen, or the connected screen. */
    @Test
    public void startUpRoutesByAccountAndVpnState() {
        // A new user: the version check answers with an older version (its last part higher), then
        // the login sheet shows.
        api.data.getAsJsonObject("version").addProperty("version", "3.2.40");
        SplashActivity splash = Host.start(SplashActivity.class);
        assertTrue(loginSheet(splash) != null);
        assertEquals(api.testUrl(), AppUtils.getString3("test_url", null));
        assertFalse(splash.isFinishing());

        // A stored account with usable server data goes home without a login request.
        StandIns.storeCredentials("demo", "demo-pass");
        AppUtils.putString(AppHelpers.loginKey("data"), api.catalog(api.account("demo")).toString());
        // Clearing the request list means only this start's calls are compared below: the version
        // check still runs, but no login request is made.
        api.requests.clear();
        splash = Host.start(SplashActivity.class);
        SplashActivity home = splash;
        Host.idleUntil(home::isFinishing);
        assertEquals(".Activity.MainActivity", Host.nextStarted());
        assertEquals(List.of("api/version"), apiRequests());

        // A running VPN goes straight to the connected screen, with no version check.
        Host.vpn.state = 4082;
        api.requests.clear();
        splash = Host.start(SplashActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(".Activity.ConnectedActivity", Host.nextStarted());
        assertEquals(List.of(), apiRequests());
    }

    /** J1: a newer version on the server asks to update; Skip goes on to login, a forced one offers Exit. */
    @Test
    public void newerVersionShowsTheUpdateDialog() {
        JsonObject version = api.data.getAsJsonObject("version");
        version.addProperty("version", "3.4.0");
        SplashActivity splash = Host.start(SplashActivity.class);
        AlertDialog dialog = shownDialog(splash);
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(loginSheet(splash) != null);
        // The skip is counted per version string, so this reads the count kept for "3.4.0".
        assertEquals(1, AppHelpers.getSkipUpdateCount("3.4.0"));

        // With force set to 1, the negative button reads Exit instead of Skip. Clicking it
        // finishes the activity without ever adding the login sheet.
        version.addProperty("force", 1);
        splash = Host.start(SplashActivity.class);
        dialog = shownDialog(splash);
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.idleUntil(splash::isFinishing));
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("login_dialog_fragment"));
    }

    /** J1: with the API unreachable the user is asked to try again; Yes asks again. */
    @Test
    public void unreachableApiOffersRetry() throws Exception {
        int port = api.https.getAddress().getPort();
        api.stop();
        SplashActivity splash = Host.start(SplashActivity.class);
        AlertDialog dialog = shownDialog(splash);
        assertEquals("An error occurred.try again?", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Also assigns StandIns.api, so that tearDown stops the new server. The positive click
        // then repeats the version check, which now succeeds and shows the login sheet.
        StandIns.api = api = new ApiServer(ApiServer.DATA).start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(loginSheet(splash) != null);
    }

    /** J2's screen, typed and clicked as a user does (LoginTest has the toasts of refused logins). */
    @Test
    public void loginSheetLogsInOrExplains() {
        SplashActivity splash = Host.start(SplashActivity.class);
        LoginSheet sheet = loginSheet(splash);

        // The login helper waits for the sheet's call to finish, so each toast read belongs to the
        // attempt just made.
        login(sheet, "demo", "wrong");
        assertEquals("Username or password is incorrect", ShadowToast.getTextOfLatestToast());
        login(sheet, "expired", "expired-pass");
        assertEquals("Your account has expired", ShadowToast.getTextOfLatestToast());

        // Over the device limit: the sessions dialog lists the account's devices.
        login(sheet, "full", "full-pass");
        AlertDialog sessions = shownDialog(splash);
        assertEquals("You are logged in on too many devices.", shadowOf(sessions).getMessage().toString());
        RecyclerView rows = sessions.findViewById(com.lanvonia.vpn.client.R.id.recycler_view_sessions);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The positive button closes the sessions dialog without logging in.
        sessions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the refused and over-limit attempts, no username has been stored.
        assertEquals("", AppHelpers.getUsername());

        // A good account: the credentials and the server data are stored, the server lists this device.
        login(sheet, "demo", "demo-pass");
        assertEquals("demo-pass", CredentialStore.loadPassword());
        // The stored server data is read back through App.createSession, whose delegate is cast to
        // ServerCatalog here.
        assertEquals("Germany", ((ServerCatalog) App.createSession().delegate).groups.get(0).servers.get(0).name);
        assertTrue(api.account("demo").getAsJsonArray("devices").toString().contains(AppHelpers.getOrCreateDeviceToken()));
        assertTrue(splash.isFinishing());
        assertEquals(".Activity.MainActivity", Host.nextStarted());
    }

    /**
     * Types both fields and clicks the button, then idles until the sheet's pendingCall is null,
     * meaning no login call is still in flight.
     */
    static void login(LoginSheet sheet, String username, String password) {
        sheet.usernameInput.setText(username);
        sheet.passwordInput.setText(password);
        sheet.loginButton.performClick();
        Host.idleUntil(() -> sheet.pendingCall == null);
    }

    /** J24: on first start the five channels exist and the notification permission is asked for, once. */
    @Test
    public void firstStartCreatesChannelsAndAsksForNotifications() {
        SplashActivity splash = Host.start(SplashActivity.class);
        NotificationManager nm = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
        TreeSet<String> channels = new TreeSet<>();
        // A TreeSet sorts the channel IDs, so the string comparison does not depend on the order
        // the manager returns them in.
        for (NotificationChannel channel : nm.getNotificationChannels()) channels.add(channel.getId());
        assertEquals("[Disconnect Service, Kill Switch Service, Push Notifications, Share VPN Connection, Vpn Service]", channels.toString());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // 101 is the request code the splash uses for the notification permission.
        assertEquals(101, request.requestCode);
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));

        // Delivers a denial straight to the activity's callback, as the system would, which shows
        // the toast checked below.
        splash.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Notification permission not grunted.", ShadowToast.getTextOfLatestToast());
        // Asked once per process: the next screen does not ask again.
        assertNull(shadowOf(Host.start(KillSwitchActivity.class)).getLastRequestedPermission());
    }
}
