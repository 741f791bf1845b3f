/*
 * Robolectric test that starts six activities in turn against a local API server and checks that
 * none of them is finishing once the main looper has been idled. Before each test, setUp stores
 * credentials, a server catalog under the login-scoped data key and the server's test URL. After
 * each test, tearDown stops everything that was started.
 */
package app.activity;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.lanvonia.vpn.client.Activity.ChangePasswordActivity;
import com.lanvonia.vpn.client.Activity.ConnectedActivity;
import com.lanvonia.vpn.client.Activity.ContactUsActivity;
import com.lanvonia.vpn.client.Activity.KillSwitchActivity;
import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.Activity.ProxyShareActivity;
import com.lanvonia.vpn.client.Api.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.core.AppHelpers;
import app.storage.AppUtils;
import app.testing.Host;
import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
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
            // Only ConnectedActivity sets this VPN state, but the state stays set for
            // ProxyShareActivity, which starts next in the list.
            if (screen == ConnectedActivity.class) Host.vpn.state = 4082;
            Activity activity = Host.start(screen);
            // The condition never holds, so this always idles for the whole given limit of 300.
            Host.idleUntil(() -> false, 300);
            // The class name serves as the assertion message, so a failure names the screen that
            // closed.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
