package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvonia.vpn.client.Activity.ChangePasswordActivity;
import com.lanvonia.vpn.client.Activity.ConnectedActivity;
import com.lanvonia.vpn.client.Activity.ContactUsActivity;
import com.lanvonia.vpn.client.Activity.KillSwitchActivity;
import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.Activity.ProxyShareActivity;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.core.AppHelpers;
import app.storage.AppUtils;
import app.testing.Host;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BaseVpnActivityTest {
    ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        Host.bindServices();
        // As a login and the version check leave them.
        StandIns.storeCredentials("demo", "demo-pass");
        AppUtils.putString(AppHelpers.loginKey("data"), api.catalog(api.account("demo")).toString());
        AppUtils.putString("test_url", api.testUrl());
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** Each screen starts for a logged-in user and stays; the connected and sharing ones while connected. */
    @Test
    public void everyScreenStarts() {
        for (Class<? extends Activity> screen : List.of(MainActivity.class, KillSwitchActivity.class, ChangePasswordActivity.class,
                ContactUsActivity.class, ConnectedActivity.class, ProxyShareActivity.class)) {
            if (screen == ConnectedActivity.class) Host.vpn.state = 4082;
            Activity activity = Host.start(screen);
            Host.idleUntil(() -> false, 300);
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }

    /** J22: a re-login the server refuses ends the session: the screen says so and goes back to Splash. */
    @Test
    public void refusedReloginEndsTheSession() {
        api.account("demo").addProperty("password", "changed elsewhere");
        MainActivity main = Host.start(MainActivity.class);
        assertTrue(Host.idleUntil(main::isFinishing));
        assertEquals("session terminated", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("", AppHelpers.getUsername());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1001));
    }
}
