/*
 * Stand-in for the part of the OS's location service that Robolectric leaves out: the test
 * providers of the developer options' mock location app. A Robolectric shadow of LocationManager
 * that extends Robolectric's own (registered in src/test/resources/robolectric.properties):
 * addTestProvider puts a test provider in place of the named one, setTestProviderEnabled and
 * setTestProviderLocation act on it as on any provider, and removeTestProvider takes it away with
 * the location it gave. Any of them on a provider that isn't a test one throws, as on Android.
 */
package stubs;

import android.location.Location;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The four methods share testProviders: addTestProvider must come first, or the others throw.
 */
@Implements(LocationManager.class)
public class MockGps extends ShadowLocationManager {
    public final Set<String> testProviders = new HashSet<>();

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
            boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        // Ignores the provider properties and skips Android's mock-location-app check, which
        // throws SecurityException.
        testProviders.add(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        testProvider(provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        testProvider(provider);
        simulateLocation(location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        testProvider(provider);
        testProviders.remove(provider);
        setLastKnownLocation(provider, null);
    }

    void testProvider(String provider) {
        if (!testProviders.contains(provider)) throw new IllegalArgumentException("Provider \"" + provider + "\" unknown");
    }
}
