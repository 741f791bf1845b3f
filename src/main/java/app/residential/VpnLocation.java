/*
 * Describes one server location as an immutable value that checks and normalizes its inputs when
 * built and compares by every field.
 */
package app.residential;

import java.util.Objects;

import java.util.Locale;

import logging.Logger;

public final class VpnLocation {
    public final String id;
    public final String country;
    public final String city;
    public final String region;
    /** Uppercase two-letter country code, or an empty string when missing or malformed. */
    public final String countryCode;
    public final long sortKey;

    public VpnLocation(String id, String country, String city, String region, String countryCode, long sortKey) {
        // A null or blank id or country is logged and construction is aborted with an exception,
        // so no object is created.
        if (id == null || id.trim().isEmpty() || country == null || country.trim().isEmpty()) {
            Logger.e("Location needs an ID and country");
            throw null;
        }
        this.id = id;
        this.country = country;
        // A missing city or region becomes an empty string, so equals and hashCode can use them
        // without null checks.
        this.city = city == null ? "" : city;
        this.region = region == null ? "" : region;
        String code = countryCode == null ? "" : countryCode.toUpperCase(Locale.US);
        // Case is normalized before the check, so "us" becomes "US", while "USA" or "U1" becomes
        // empty.
        this.countryCode = code.matches("[A-Z]{2}") ? code : "";
        this.sortKey = sortKey;
    }

    @Override
    public boolean equals(Object obj) {
        // All six fields take part, and hashCode below hashes the same six, so equal locations get
        // equal hashes.
        return obj instanceof VpnLocation loc &&
                sortKey == loc.sortKey &&
                id.equals(loc.id) &&
                country.equals(loc.country) &&
                city.equals(loc.city) &&
                region.equals(loc.region) &&
                countryCode.equals(loc.countryCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, country, city, region, countryCode, sortKey);
    }
}
