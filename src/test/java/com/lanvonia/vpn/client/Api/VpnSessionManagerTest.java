package com.lanvonia.vpn.client.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.lanvonia.vpn.client.Activity.KillSwitchActivity;
import com.lanvonia.vpn.client.Activity.SplashActivity;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.testing.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.AppHelpers;
import app.core.CredentialStore;
import app.storage.AppUtils;
import listeners.DefaultStatusListener;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VpnSessionManagerTest {
    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /**
     * J2/J3: a stored account logs in again silently, stores the server data and tells the
     * observers; while a screen is in front, the server data is fetched again after 30 minutes.
     */
    @Test
    public void storedAccountLogsInAndRefreshesEvery30Minutes() throws Exception {
        ApiServer api = StandIns.startApi();
        StandIns.storeCredentials("demo", "demo-pass");
        VpnSessionManager manager = ApiHolder.instance;
        // Counts the calls to the server-list observers, one per delivered load of server data.
        AtomicInteger told = new AtomicInteger();
        manager.serverListObservers.add(told::incrementAndGet);

        manager.login(new DefaultStatusListener(8), false);
        assertTrue(Host.idleUntil(() -> told.get() == 1));
        assertTrue(AppUtils.getString3(AppHelpers.loginKey("data"), "").contains("\"Germany\""));

        // Renaming the first server lets the test tell the refreshed data apart from the first
        // load.
        api.data.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("servers").get(0)
                .getAsJsonObject().addProperty("name", "Deutschland");
        // Stands in for a screen coming to the front, which starts the periodic refresh.
        new ReceiverRegistration(manager, RuntimeEnvironment.getApplication(), 0).run();
        // After 29 minutes no login is under way. One more minute reaches 30, which brings the
        // second fetch and a second observer call.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertFalse(manager.loginInProgress.get());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(Host.idleUntil(() -> told.get() == 2));
        assertTrue(AppHelpers.getLoginData().contains("\"Deutschland\""));
    }

    /** J22: the re-login of a screen coming to the front is refused, which ends the session. */
    @Test
    public void refusedReloginEndsTheSession() throws Exception {
        ApiServer api = StandIns.startApi();
        StandIns.noVpnServices();
        StandIns.storeCredentials("demo", "demo-pass");
        api.account("demo").addProperty("password", "changed elsewhere");

        // setup() carries the screen through create, start and resume, and the re-login runs from
        // there.
        KillSwitchActivity screen = Robolectric.buildActivity(KillSwitchActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> screen.sessionTerminated));
        assertEquals("", AppHelpers.getUsername());
        assertNull(CredentialStore.loadPassword());
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ending the session posts notification 1001.
        assertNotNull(shadowOf(notifications).getNotification(1001));
        assertEquals("session terminated", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** An API host that doesn't answer is skipped; the one that did is kept as current_api_url. */
    @Test
    public void deadApiHostFailsOverAndTheWorkingOneIsKept() throws Exception {
        ApiServer api = StandIns.startApi();
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed when the try block ends, leaving its port with no listener, so
            // the first failover host cannot be reached.
            ApiFailoverInterceptor.apiHosts[0] = "https://localhost:" + closed.getLocalPort() + "/";
        }
        // With current_api_url removed, the login has to go through the apiHosts list from its
        // first entry.
        AppUtils.removeList("current_api_url");
        StandIns.storeCredentials("demo", "demo-pass");

        ApiHolder.instance.login(new DefaultStatusListener(8), false);
        assertTrue(Host.idleUntil(() -> !AppHelpers.getLoginData().isEmpty()));
        // The host that answered is saved as current_api_url.
        assertEquals(api.url(), AppUtils.getString3("current_api_url", null));
    }
}
