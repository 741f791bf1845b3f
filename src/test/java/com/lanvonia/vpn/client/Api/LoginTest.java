package com.lanvonia.vpn.client.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.AppHelpers;
import app.core.CredentialStore;
import app.model.ServerCatalog;
import app.model.Session;
import app.sheets.LoginSheet;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** J2: the login sheet's request and its callback, for each answer the server gives. */
    @Test
    public void loginReachesEachBranchAndStoresTheAccount() throws Exception {
        ApiServer api = StandIns.startApi();
        StandIns.noVpnServices();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.checkLoginState();
        shadowOf(Looper.getMainLooper()).idle();
        LoginSheet sheet = (LoginSheet) splash.getSupportFragmentManager().findFragmentByTag("login_dialog_fragment");

        login(sheet, "demo", "wrong");
        assertEquals("Username or password is incorrect", ShadowToast.getTextOfLatestToast());
        login(sheet, "expired", "expired-pass");
        assertEquals("Your account has expired", ShadowToast.getTextOfLatestToast());
        login(sheet, "full", "full-pass");
        assertEquals("token-full-phone", ((Session) sheet.items.get(0)).id);
        assertEquals("", AppHelpers.getUsername());

        login(sheet, "demo", "demo-pass");
        assertEquals("demo", AppHelpers.getUsername());
        assertEquals("demo-pass", CredentialStore.loadPassword());
        ServerCatalog catalog = (ServerCatalog) App.createSession().delegate;
        assertEquals("Germany", catalog.groups.get(0).servers.get(0).name);
        assertTrue(api.account("demo").getAsJsonArray("devices").toString().contains(AppHelpers.getOrCreateDeviceToken()));
    }

    static void login(LoginSheet sheet, String username, String password) throws InterruptedException {
        sheet.usernameInput.setText(username);
        sheet.passwordInput.setText(password);
        sheet.attemptLogin();
        StandIns.await(() -> sheet.pendingCall == null);
    }
}
