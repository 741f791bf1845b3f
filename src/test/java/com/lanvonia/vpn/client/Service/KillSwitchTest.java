/*
 * Tests the kill switch as the user and the system drive it. The cases are arming it from home,
 * watching the connected VPN, blocking through a tun device when the VPN drops without a stop,
 * disabling it from its screen or notification, restoring it at boot, and refusing it when VPN
 * preparation fails. setUp stores an account with server data and the test URL, and picks a server
 * through ConnectTest.choose. vpnNetwork plays the system's role by adding or removing a VPN
 * network and calling every registered callback. killSwitch() looks up the service in
 * Host.services on each call, so null means it is not running.
 */
package com.lanvonia.vpn.client.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;

import com.lanvonia.vpn.client.Activity.ConnectTest;
import com.lanvonia.vpn.client.Activity.ConnectedActivity;
import com.lanvonia.vpn.client.Activity.KillSwitchActivity;
import com.lanvonia.vpn.client.Activity.MainActivity;
import com.lanvonia.vpn.client.Api.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import app.core.AppHelpers;
import app.storage.AppUtils;
import app.testing.Host;
import stubs.ApiServer;
import stubs.TunDevice;

/** J11: the kill switch, armed from the home screen, watching the VPN, blocking, disabled, restored at boot. */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {
    ApiServer api;
    Application app;
    /**
     * The same Network object is used for coming up and going down, so onLost names the network
     * that onAvailable reported.
     */
    final Network vpnNetwork = ShadowNetwork.newInstance(100);

    @Before
    public void setUp() throws Exception {
        api = StandIns.startApi();
        app = Host.bindServices();
        StandIns.storeCredentials("demo", "demo-pass");
        AppUtils.putString(AppHelpers.loginKey("data"), api.catalog(api.account("demo")).toString());
        AppUtils.putString("test_url", api.testUrl());
        ConnectTest.choose(1, 11);
    }

    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /** The system's part as the VPN's network comes up or goes: ConnectivityManager and its callbacks. */
    void vpnNetwork(boolean up) {
        // When the network comes up, its info and VPN capabilities are registered before any
        // callback runs, so a callback that queries ConnectivityManager sees the network. When it
        // goes down, it is removed before onLost is called.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (up) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(connectivity).addNetwork(vpnNetwork, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(connectivity).setNetworkCapabilities(vpnNetwork, capabilities);
        } else {
            shadowOf(connectivity).removeNetwork(vpnNetwork);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (up) callback.onAvailable(vpnNetwork);
            else callback.onLost(vpnNetwork);
        }
    }

    static KillSwitchVpnService killSwitch() {
        // Read fresh on each call, so tests can wait for the service to appear or disappear.
        return (KillSwitchVpnService) Host.services.get(KillSwitchVpnService.class);
    }

    Notification killSwitchNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1112);
    }

    String notificationText() {
        Notification n = killSwitchNotification();
        // Produces "title / text", for example "Kill Switch active / Internet access is blocked".
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Switches the kill switch on from the home screen (consent asked with request 1002, given), then connects. */
    MainActivity armAndConnect() {
        // A non-null prepare result makes VpnService.prepare return the consent intent, so turning
        // the toggle on asks for consent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));
        MainActivity main = Host.start(MainActivity.class);
        main.killSwitchToggle.setChecked(true);
        ShadowActivity.IntentForResult consent;
        // Skips any started-for-result requests with code 101 and stops at the first other one,
        // which must be the consent request.
        do consent = shadowOf(main).getNextStartedActivityForResult();
        while (consent.requestCode == 101);
        assertEquals(1002, consent.requestCode);
        // VpnService.prepare returns null once consent has been given. The result is cleared
        // before delivering RESULT_OK, so later prepare calls see the VPN as already prepared.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(AppHelpers.isKillSwitchEnabled());
        // The VPN network is brought up before the click, so the watchdog has a network to follow
        // once it starts.
        vpnNetwork(true);
        main.connectButton.performClick();
        Host.idleUntil(() -> main.isFinishing() && killSwitch() != null && killSwitch().watchdogActive);
        return main;
    }

    /** A reboot with the switch on and primed: the boot receiver restores it, which blocks. */
    KillSwitchVpnService restoredAtBoot() {
        // Both the enabled and the primed flag are set before the boot broadcast, which makes the
        // receiver start the service in blocking mode.
        AppHelpers.setKillSwitchEnabled(true);
        AppHelpers.setKillSwitchPrimed(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleUntil(() -> killSwitch() != null && killSwitch().running);
        return killSwitch();
    }

    void assertBlocking() {
        assertTrue(killSwitch().running);
        assertEquals("Kill Switch active / Internet access is blocked", notificationText());
        // Takes the most recently established tunnel. Its session name and descriptor tie it to
        // the service's vpnInterface.
        TunDevice tunnel = TunDevice.established.get(TunDevice.established.size() - 1);
        assertEquals("Kill Switch", tunnel.session);
        assertEquals(killSwitch().vpnInterface, tunnel.descriptor);
    }

    @Test
    public void armedFromHomeWatchesOnceConnected() {
        armAndConnect();
        // 4082 is the VPN state after a successful connect, the same value the splash routes to
        // the connected screen.
        assertEquals(4082, Host.vpn.state);
        assertTrue(AppHelpers.isKillSwitchActive());
        assertTrue(killSwitch().watchdogActive);
        assertFalse(killSwitch().running);
        assertEquals("KILL SWITCH / Watching LANVONIA VPN for an unexpected stop", notificationText());
    }

    @Test
    public void vpnLostWithoutAStopBlocks() {
        armAndConnect();
        // onRevoke ends the VPN without a user stop, and the state then becomes 4081.
        Host.vpn.onRevoke();
        Host.idleUntil(() -> Host.vpn.state == 4081);
        // The connected screen, on 4081, goes home; the system drops the VPN network.
        MainActivity home = Host.start(MainActivity.class);
        vpnNetwork(false);
        // At 29 seconds after the network is lost nothing is blocked yet. One more second reaches
        // 30, and blocking starts along with the kill switch screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(killSwitch().blockingActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.idleUntil(home::isFinishing);
        assertBlocking();
        assertEquals(".Activity.KillSwitchActivity", Host.nextStarted());
    }

    @Test
    public void disableEndsBlockingAndGoesToSplash() throws Exception {
        restoredAtBoot();
        KillSwitchActivity screen = Host.start(KillSwitchActivity.class);
        screen.disableKillSwitchButton.performClick();
        Host.idleUntil(screen::isFinishing);
        assertEquals(".Activity.SplashActivity", Host.nextStarted());
        assertFalse(AppHelpers.isKillSwitchEnabled());
        // The service is no longer in Host.services.
        assertNull(killSwitch());

        // The notification's own disable action does the same.
        restoredAtBoot();
        // The notification's first action is its disable action, fired through its PendingIntent.
        killSwitchNotification().actions[0].actionIntent.send();
        Host.idleUntil(() -> killSwitch() == null);
        assertNull(killSwitch());
        assertFalse(AppHelpers.isKillSwitchEnabled());
    }

    @Test
    public void userDisconnectDisarmsWithoutBlocking() {
        armAndConnect();
        ConnectedActivity connected = ConnectTest.connectedScreen();
        connected.disconnectButton.performClick();
        Host.idleUntil(() -> connected.isFinishing() && killSwitch() == null);
        assertNull(killSwitch());
        vpnNetwork(false);
        // Even after 60 seconds with no VPN network, and idling that never ends early, the stopped
        // service does not come back. The switch stays enabled for the next connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.idleUntil(() -> false, 300);
        assertNull(killSwitch());
        assertTrue(AppHelpers.isKillSwitchEnabled());
    }

    @Test
    public void bootRestoresBlockingUntilTheVpnConnects() {
        // With the switch off, a reboot starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is never true, so this idles for the full bound of 300, giving the boot
        // receiver time to act.
        Host.idleUntil(() -> false, 300);
        assertNull(killSwitch());

        restoredAtBoot();
        assertBlocking();
        // Connect on the kill switch screen: the VPN takes over and the kill switch watches again.
        KillSwitchActivity screen = Host.start(KillSwitchActivity.class);
        vpnNetwork(true);
        screen.disconnectIcon.performClick();
        Host.idleUntil(() -> screen.isFinishing() && killSwitch().watchdogActive);
        assertEquals(4082, Host.vpn.state);
        assertFalse(killSwitch().running);
        // Once the VPN connects, the blocking tunnel is released and only the watchdog remains.
        assertNull(killSwitch().vpnInterface);
        assertEquals("KILL SWITCH / Watching LANVONIA VPN for an unexpected stop", notificationText());
        assertEquals(".Activity.ConnectedActivity", Host.nextStarted());
    }

    /** A system that refuses to prepare a VPN (another app's always-on VPN, say). */
    @Implements(VpnService.class)
    public static class RefusingVpnService extends ShadowVpnService {
        @Implementation
        protected static Intent prepare(Context context) {
            throw new IllegalStateException("VPN preparation refused");
        }
    }

    @Test
    @Config(shadows = RefusingVpnService.class)
    public void killSwitchThatCannotStartStaysOff() {
        MainActivity main = Host.start(MainActivity.class);
        main.killSwitchToggle.setChecked(true);
        // The failure shows a toast, puts the toggle back to off and leaves the switch disabled.
        assertEquals("Unable to enable Kill Switch.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.killSwitchToggle.isChecked());
        assertFalse(AppHelpers.isKillSwitchEnabled());
    }
}
