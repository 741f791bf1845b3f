/*
 * Stand-in for the OS's VPN tunnel device, which Robolectric doesn't give: a Robolectric shadow of
 * VpnService.Builder (registered in src/test/resources/robolectric.properties). It records what
 * the app sets (session, MTU, addresses, routes, DNS servers, disallowed apps) and establish()
 * hands back a real descriptor, a file standing for the tun device; no traffic passes through it.
 * As on Android, disallowing an app that isn't installed throws NameNotFoundException.
 */
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Setters record their argument and return the real builder so calls chain; establish adds this
 * shadow to the static established list, which reset clears.
 */
@Implements(VpnService.Builder.class)
public class TunDevice {
    /** The tunnels established in this test, in order. */
    public static final List<TunDevice> established = new CopyOnWriteArrayList<>();

    @RealObject VpnService.Builder builder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    /** Forgets the tunnels of an earlier test. */
    public static void reset() {
        established.clear();
    }

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always gives a descriptor, where Android's establish returns null when the app isn't
        // prepared or its consent was revoked.
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        established.add(this);
        return descriptor;
    }
}
