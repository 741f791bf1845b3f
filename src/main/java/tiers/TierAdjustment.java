/*
 * Returns the tier minus one, with no range check, so a tier of 0 gives -1 and a tier of 4 gives
 * 3.
 */
package tiers;

/**
 * Picks the adjustment App.onCreate applies to the RAM-based tier: 1 refines a middle tier (2) by
 * core count, 2 caps a high tier (3) on devices with few cores, 0 keeps a low tier (1) as it is.
 */
public final class TierAdjustment {
    public static int pick(int tier) {
        return tier - 1;
    }
}
