package com.lanvonia.vpn.client.Service;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;

import com.lanvonia.vpn.client.App;

import app.config.GeoLocation;
import app.config.LocationGroup;

import java.util.ArrayList;
import java.util.Random;

/**
 * Puts the GPS provider at one of the connected country's locations while the VPN is up. Works
 * only while this app is the developer options' mock location app.
 */
public final class MockLocationProvider {
    public final LocationManager locationManager;
    public boolean active;

    public MockLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isMockAvailable(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static double parse(String value) {
        return value == null || value.isEmpty() ? 0.0 : Double.parseDouble(value);
    }

    /**
     * Picks a random location of the country with the given id (any country with locations when
     * none matches) and moves it by up to its thresholds.
     */
    public final void start(ArrayList<LocationGroup> countries, long countryId) {
        ArrayList<GeoLocation> places = null;
        for (LocationGroup country : countries) {
            if (country.vpnLocations.isEmpty()) continue;
            if (places == null || country.id == countryId) places = country.vpnLocations;
        }
        if (places == null || locationManager == null) return;
        Random random = new Random();
        GeoLocation place = places.get(random.nextInt(places.size()));
        try {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(parse(place.latitude) + (random.nextDouble() * 2 - 1) * parse(place.thresholdLatitude));
            location.setLongitude(parse(place.longitude) + (random.nextDouble() * 2 - 1) * parse(place.thresholdLongitude));
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, 1, 1);
            active = true;
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        } catch (RuntimeException e) {
            App.logVpnService("Mock location unavailable: " + e);
        }
    }

    public final void stop() {
        if (!active) return;
        active = false;
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            App.logVpnService("Unable to remove mock location: " + e);
        }
    }
}
