/*
 * Holds a traffic allowance, as bytes used and total, together with a list of locations, and
 * parses that allowance from a semicolon-separated string. parseUserInfo turns unparseable input
 * into a status-2 quota with -1 amounts that still carries the given locations. Status 3 is set
 * when a positive total has been reached or passed. The two formatting methods scale byte counts
 * by 1024: one picks the unit from the total, the other from the used amount.
 */
package app.residential;


import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TrafficQuota {
    public final int status;
    public final long used;
    public final long total;
    public final List<VpnLocation> locations;
    /** Expiry value; 0 when not given. */
    public final long expiresAt;
    public final Set<String> flags;

    public TrafficQuota(int status, long used, long total, List<VpnLocation> locations, long expiresAt, Set<String> flags) {
        this.expiresAt = expiresAt;
        this.flags = Collections.unmodifiableSet(new HashSet<>(flags));
        this.status = status;
        this.used = used;
        this.total = total;
        // Keeps the first location for each id, in order.
        LinkedHashMap<String, VpnLocation> unique = new LinkedHashMap<>();
        for (VpnLocation location : locations) {
            // Null entries are dropped before their id is read.
            if (location != null && !unique.containsKey(location.id)) {
                unique.put(location.id, location);
            }
        }
        this.locations = Collections.unmodifiableList(new ArrayList<>(unique.values()));
    }

    public TrafficQuota(int status, long used, long total, List<VpnLocation> locations) {
        // Gives expiry 0 and an empty flag set.
        this(status, used, total, locations, 0, Collections.emptySet());
    }

    public static TrafficQuota parseUserInfo(String userInfo, ArrayList<VpnLocation> locations) {
        TrafficQuota quota = parse(userInfo, locations);
        // Without usable quota data the locations are still kept.
        return quota.status == 1 ? new TrafficQuota(2, -1, -1, locations) : quota;
    }

    private static TrafficQuota parse(String userInfo, ArrayList<VpnLocation> locations) {
        if (userInfo == null) {
            return unknownQuota();
        }
        LinkedHashMap<String, Long> values = new LinkedHashMap<>();
        // Keys match regardless of case. For example, "upload=100; download=50; total=1000;
        // expire=1" gives used 150, total 1000 and status 2.
        for (String pair : userInfo.split(";")) {
            // The -1 limit keeps empty trailing fields, so "total=" yields an empty value that
            // fails the digit check, while "a=b=c" gives three tokens and is skipped.
            String[] tokens = pair.trim().split("=", -1);
            if (tokens.length != 2) {
                continue;
            }
            String key = tokens[0].trim().toLowerCase(Locale.US);
            if (!key.equals("upload") && !key.equals("download") && !key.equals("total")) {
                continue;  // other fields are ignored
            }
            String value = tokens[1].trim();
            // Only plain digits are accepted, and a repeated key invalidates the whole string.
            if (!value.matches("[0-9]+") || values.containsKey(key)) {
                return unknownQuota();
            }
            // A digit string too long for a long, such as twenty nines, fails here and makes the
            // whole quota unknown.
            try {
                values.put(key, Long.parseLong(value));
            } catch (NumberFormatException invalid) {
                return unknownQuota();
            }
        }
        // All three keys must be present; if one is missing the result is unknown, even when the
        // others parsed.
        if (!values.containsKey("upload") || !values.containsKey("download") || !values.containsKey("total")) {
            return unknownQuota();
        }

        long upload = values.get("upload");
        long download = values.get("download");
        // The sum saturates: if it would pass Long.MAX_VALUE it is capped there instead of
        // wrapping negative.
        long used = upload > Long.MAX_VALUE - download ? Long.MAX_VALUE : upload + download;
        long total = values.get("total");
        if (used < 0 || total < 0) {
            return unknownQuota();
        }
        // Status 3 needs a positive total, so a total of 0 stays status 2 whatever the usage.
        return new TrafficQuota(total > 0 && used >= total ? 3 : 2, used, total, locations);
    }

    public static TrafficQuota unknownQuota() {
        return new TrafficQuota(1, -1, -1, Collections.emptyList());
    }

    public boolean isKnown() {
        return status == 2;
    }

    public long remaining() {
        // Returns -1 when there is no positive total; otherwise the result never drops below 0, so
        // 1200 used of 1000 gives 0.
        return total > 0 ? Math.max(0, total - used) : -1;
    }

    public boolean hasNoTotal() {
        return total == 0;
    }

    /** Used and total scaled by 1024 to the unit of the total, followed by that unit's label. */
    public String[] formatAmounts() {
        String[] units = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};
        double divisor = 1;
        int unit = 0;
        // The unit comes from total alone, and used is scaled by the same divisor. Total
        // 5368709120 picks GB and used 1610612736 prints as 1.5, with at most two decimals and
        // trailing zeros dropped; a total below 1024 stays in B.
        while (total / divisor >= 1024.0 && unit < units.length - 1) {
            divisor *= 1024.0;
            unit++;
        }
        // Symbols are fixed to Locale.US, so the decimal separator is a dot whatever the device
        // locale.
        var format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return new String[]{format.format(used / divisor), format.format(total / divisor), units[unit]};
    }

    /** Used traffic value with a binary unit ("123.45 GB"); an em dash when unknown. */
    public String formatUsed() {
        if (used < 0) {
            return "—";   // em dash
        }
        // Values under 1024 print as whole bytes; larger ones are divided at least once, so 1536
        // gives "1.50 kB", and the loop stops at EB.
        if (used < 1024) {
            return used + " B";
        }
        String[] units = {"kB", "MB", "GB", "TB", "PB", "EB"};
        double value = used;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }
}
