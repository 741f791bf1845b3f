package format;

import app.residential.TrafficQuota;

import java.util.Locale;

/** Texts of the residential traffic card: amount left, usage and percent left. */
public final class TrafficFormat {
    /** The amount left in its own unit ("1.5 GB"), "Unlimited" for a total of 0, or an em dash when unknown. */
    public static String leftText(TrafficQuota quota) {
        if (quota.total < 0) return "\u2014";
        if (quota.hasNoTotal()) return "Unlimited";
        String[] amounts = new TrafficQuota(quota.status, quota.remaining(), quota.remaining(), quota.locations).formatAmounts();
        return amounts[0] + " " + amounts[2];
    }

    /** "1.5 / 5 GB used", "123.45 GB used" without a total, or a pending text when unknown. */
    public static String usageText(TrafficQuota quota) {
        if (quota.total < 0) return "Traffic not available yet";
        if (quota.hasNoTotal()) return quota.formatUsed() + " used";
        String[] amounts = quota.formatAmounts();
        return amounts[0] + " / " + amounts[1] + " " + amounts[2] + " used";
    }

    /** Whole percent left ("25%"), "<1%" for a small non-zero rest, "\u221e" without a total. */
    public static String percentText(TrafficQuota quota) {
        if (quota.total < 0) return "\u2014";
        if (quota.hasNoTotal()) return "\u221e";
        long left = quota.remaining();
        int percent = (int) (left * 100.0d / quota.total);
        if (percent == 0 && left > 0) return "<1%";
        return String.format(Locale.US, "%d%%", percent);
    }
}
