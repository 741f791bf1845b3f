package com.lanvonia.vpn.client.Api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.lanvonia.vpn.client.Residential.ResidentialManager;
import com.lanvonia.vpn.client.Service.GeneralVpnService;
import com.lanvonia.vpn.client.Service.KillSwitchVpnService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigStore;
import app.core.AppHelpers;
import app.dispatch2.MultiTypeHandler;
import app.storage.AppUtils;
import stubs.ApiServer;
import stubs.DnsServer;
import stubs.PlayStore;
import app.testing.Host;

/**
 * Starts the API and DNS stand-ins and points the app at them through the settings it reads.
 * Call stopAll() after each test.
 */
public final class StandIns {
    public static ApiServer api;
    public static final List<DnsServer> dns = new ArrayList<>();

    /**
     * A fresh API stand-in (data from stubs/servers/data/api.json) whose key this JVM trusts;
     * pref current_api_url and every ApiFailoverInterceptor.apiHosts entry name it (they stay on
     * 127.0.0.1 after the test, so no failover leaves this machine), and ApiHolder.instance is
     * reloaded.
     */
    public static ApiServer startApi() throws Exception {
        ApiServer.trust();
        // Port 0 lets the system pick a free port, which url() then reports.
        api = new ApiServer(ApiServer.DATA).start(0);
        AppUtils.putString("current_api_url", api.url());
        AppUtils.putLong("current_api_url_time_stamp", System.currentTimeMillis());
        Arrays.fill(ApiFailoverInterceptor.apiHosts, api.url());
        reloadHolder();
        return api;
    }

    /**
     * A Play Store stand-in holding the API stand-in's products, found and bound as the billing
     * library looks for it; the API stand-in asks it whether a purchase token was paid.
     */
    public static PlayStore startPlayStore() {
        PlayStore store = new PlayStore(RuntimeEnvironment.getApplication(), api.data.getAsJsonArray("products"));
        api.playStore = store::isPaid;
        Host.playStore(store);
        return store;
    }

    /** A DNS stand-in answering after delayMillis from table: name, address, address..., ";", name... */
    public static DnsServer startDns(long delayMillis, String... table) throws Exception {
        Map<String, List<InetAddress>> map = new HashMap<>();
        String name = null;
        for (String s : table) {
            if (s.equals(";")) name = null;
            else if (name == null) map.put(name = s, new ArrayList<>());
            else map.get(name).add(InetAddress.getByName(s));
        }
        DnsServer server = new DnsServer(map, delayMillis, 0);
        // Recorded so that stopAll stops it.
        dns.add(server);
        return server;
    }

    /** Prefs dns_google, dns_yandex, dns_cloudflare, dns_adguard name the four servers, in order. */
    public static void useDns(DnsServer google, DnsServer yandex, DnsServer cloudflare, DnsServer adguard) {
        AppUtils.putString("dns_google", google.address());
        AppUtils.putString("dns_yandex", yandex.address());
        AppUtils.putString("dns_cloudflare", cloudflare.address());
        AppUtils.putString("dns_adguard", adguard.address());
    }

    /**
     * ApiHolder.instance as if the app had just started with the current prefs and trust:
     * VpnSessionManager reads its DNS servers and builds its TLS client once, when ApiHolder loads,
     * and App.onCreate of an earlier test already loaded it. Its own constructor builds the parts
     * again; so does the residential subscription client's.
     */
    public static VpnSessionManager reloadHolder() throws Exception {
        // Copies the new instance's httpClient and dnsResolver into the existing holder instead of
        // replacing ApiHolder.instance. Code that already holds the instance therefore sees the
        // new parts. getField only finds public fields.
        VpnSessionManager holder = ApiHolder.instance;
        VpnSessionManager fresh = new VpnSessionManager();
        for (String name : new String[] {"httpClient", "dnsResolver"}) {
            Field field = VpnSessionManager.class.getField(name);
            field.setAccessible(true);
            field.set(holder, field.get(fresh));
        }
        // Clears apiService and ConfigStore.service, and gives the residential cache a fresh
        // MultiTypeHandler's target.
        holder.apiService = null;
        ConfigStore.service = null;
        ResidentialManager.INSTANCE.cache.target = new MultiTypeHandler().target;
        return holder;
    }

    /**
     * The screens bind GeneralVpnService and KillSwitchVpnService on resume; here neither runs, so
     * each bind connects with no binder.
     */
    public static void noVpnServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> service : new Class<?>[] {GeneralVpnService.class, KillSwitchVpnService.class}) {
            // Registers a null binder for each service's intent, so the bind completes without a
            // running service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), null);
        }
    }

    /** Stores an account as a successful login does. */
    public static void storeCredentials(String username, String password) {
        // Stores only the username and password. Tests that need server data put it under
        // loginKey("data") themselves.
        AppUtils.putString("username", username);
        AppHelpers.savePassword(password);
    }

    /**
     * Stops what was started, services included, and forgets the screens and observers this test
     * left on ApiHolder.instance and ResidentialManager.
     */
    public static void stopAll() {
        app.testing.Host.stopServices();
        ApiHolder.instance.loginBackoff.pending.clear();
        ApiHolder.instance.sessionObservers.clear();
        ApiHolder.instance.serverListObservers.clear();
        ResidentialManager.INSTANCE.observers.clear();
        if (api != null) api.stop();
        api = null;
        for (DnsServer server : dns) server.stop();
        dns.clear();
    }
}
