package app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import app.activity.BaseVpnActivity;
import com.android.billingclient.api.ProxyBillingActivity;
import com.lanvonia.vpn.client.Service.GeneralVpnService;
import com.lanvonia.vpn.client.Service.KillSwitchVpnService;
import com.lanvonia.vpn.client.Service.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Tun2Socks;
import stubs.TunDevice;
import stubs.PlayStore;

/**
 * The Android system's part, which Robolectric leaves to the test: binding GeneralVpnService or
 * ProxyService hands back the binder of a created service, the kill switch service (another
 * process, bound without BIND_AUTO_CREATE) is bound only while it runs, the user has given VPN
 * consent, and intents the app starts reach their service's onStartCommand (created on first
 * start) while the main looper runs. Each test is a new app process, so its first screen asks for the notification
 * permission.
 */
public final class Host {
    /**
     * The VPN and proxy instances bindServices created and registered for binding; tests read
     * their state directly.
     */
    public static GeneralVpnService vpn;
    public static ProxyService proxy;
    /**
     * Keyed by service class with one instance each, as Android keeps one per service; cleared on
     * reset and by stopServices.
     */
    public static final Map<Class<?>, Service> services = new HashMap<>();
    /** The intents handed to services, in order. */
    public static final List<Intent> started = new ArrayList<>();

    public static Application bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        BaseVpnActivity.firstLaunch = true;
        ShadowVpnService.setPrepareResult(null);
        // Cleared before any service is created, so service() builds new instances instead of
        // returning ones from an earlier test.
        services.clear();
        started.clear();
        TunDevice.reset();
        Tun2Socks.reset();
        vpn = service(GeneralVpnService.class);
        ShadowApplication shadow = shadowOf(app);
        Intent vpnIntent = new Intent(app, GeneralVpnService.class);
        // The binder comes from the service's own onBind, so a bind from the app talks to this
        // same instance.
        shadow.setComponentNameAndServiceForBindServiceForIntent(vpnIntent, vpnIntent.getComponent(), vpn.onBind(vpnIntent));
        Intent proxyIntent = new Intent(app, ProxyService.class);
        proxy = service(ProxyService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(proxyIntent, proxyIntent.getComponent(), proxy.onBind(proxyIntent));
        // Registers the kill switch with no binder until service() creates it.
        bindKillSwitch(null);
        return app;
    }

    /** The running instance of a service, created as Android does on its first start or bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates a service at most once. A kill switch created here is registered
        // for binding at once, so later binds connect to it.
        return (T) services.computeIfAbsent(type, t -> {
            Service created = Robolectric.buildService(type).create().get();
            if (created instanceof KillSwitchVpnService) bindKillSwitch(created);
            return created;
        });
    }

    /**
     * The kill switch is bound without BIND_AUTO_CREATE: a bind connects to its binder while it
     * runs, and with none while it doesn't.
     */
    public static void bindKillSwitch(Service running) {
        Application app = RuntimeEnvironment.getApplication();
        Intent ks = new Intent(app, KillSwitchVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ks, ks.getComponent(), running == null ? null : running.onBind(ks));
    }

    /** A kill switch that stopped itself is destroyed: nothing keeps it (its binds don't create it). */
    public static void endStoppedKillSwitch() {
        Service ks = services.get(KillSwitchVpnService.class);
        // Only a kill switch that called stopSelf is ended; one still running, or never created,
        // is left as it is.
        if (ks == null || !shadowOf(ks).isStoppedBySelf()) return;
        // Removed before onDestroy, so the next start or bind through service() creates a new
        // instance.
        services.remove(KillSwitchVpnService.class);
        ks.onDestroy();
        bindKillSwitch(null);
    }

    /**
     * Hands each intent the app started since the last call to its service, in order. Robolectric
     * lists binds among them too; the app's own starts all name an action and one of its services.
     */
    public static void deliverStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService consumes each intent, so every intent is delivered once and the
        // next call sees only newer ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binds have no action, and intents for other packages name no service of this app;
            // both are skipped.
            if (intent.getAction() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            // Added first, so the startId passed to onStartCommand is the 1-based count of intents
            // delivered in this test.
            started.add(intent);
            try {
                // service() creates the target on its first start, as Android does, before
                // onStartCommand runs.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, started.size());
            } catch (ClassNotFoundException e) {
                // A component naming a class that does not exist fails the test here.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Destroys the services this test created, as the end of its process does; waits for the VPN's worker. */
    public static void stopServices() {
        // Destroying first lets the VPN's worker end before awaitTermination waits up to 10
        // seconds for its executor.
        for (Service service : services.values()) service.onDestroy();
        try {
            if (vpn != null) vpn.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the services are still
            // cleared.
            Thread.currentThread().interrupt();
        }
        services.clear();
    }

    /** The Play Store: the billing library finds its service by action in package com.android.vending and binds the stand-in. */
    public static void playStore(PlayStore store) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo found = new ResolveInfo();
        found.serviceInfo = new ServiceInfo();
        found.serviceInfo.packageName = PlayStore.PACKAGE;
        found.serviceInfo.name = PlayStore.PACKAGE + ".billing.InAppBillingService";
        Intent bind = new Intent(PlayStore.BIND).setPackage(PlayStore.PACKAGE);
        // The resolve info lets the billing library's implicit intent, made of action and package,
        // resolve to the store's service name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, found);
        ComponentName service = new ComponentName(PlayStore.PACKAGE, found.serviceInfo.name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(service), service, store);
    }

    /**
     * The store's purchase screen, which the billing library opened through its ProxyBillingActivity
     * (the activity the app started last): the user leaves it and the store's answer goes back.
     */
    public static void purchaseScreen(PlayStore store) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        ComponentName proxyName = new ComponentName(RuntimeEnvironment.getApplication(), ProxyBillingActivity.class);
        // peek leaves the intent queued, so it is consumed only once it is the billing proxy.
        idleUntil(() -> shadow.peekNextStartedActivity() != null && proxyName.equals(shadow.peekNextStartedActivity().getComponent()));
        Intent started = shadow.getNextStartedActivity();
        // setup runs the proxy's create, which launches the store's purchase screen as an intent
        // sender request.
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
        Intent result = store.leavePurchaseScreen();
        // A missing RESPONSE_CODE defaults to 6, so only an explicit 0 counts as RESULT_OK; any
        // other code returns RESULT_CANCELED.
        int code = result.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The result goes back with the request code the proxy used, so the billing library
        // matches it to its own request.
        shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode, code, result);
    }

    public static <T extends Activity> T start(Class<T> activity) {
        // setup runs the activity through create, start and resume, so it is ready for clicks.
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** The next activity the app started, past the system's screens (permission requests), or null. */
    public static Intent nextActivity() {
        Intent next;
        // Intents with no component are implicit ones for system screens such as permission
        // requests; each is consumed and skipped.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }

    /** The short class name of nextActivity(), or null. */
    public static String nextStarted() {
        Intent next = nextActivity();
        // getShortClassName is relative to the package, e.g. ".Activity.MainActivity" as
        // ConnectTest expects.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /**
     * Runs the main looper, and hands started intents to their services, until the condition
     * holds, for at most 10 s or the time given.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 10_000);
    }

    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass runs the main looper, then hands over the intents it started and ends a
            // self-stopped kill switch, so the condition sees the results of all three.
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            endStoppedKillSwitch();
            if (condition.getAsBoolean()) return true;
            // The 20 ms sleep gives background threads time to make progress; an interrupt ends
            // the wait as failed.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }
}
