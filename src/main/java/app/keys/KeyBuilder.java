/*
 * Turns a category id into its decimal text, for example id 7 gives "7", so the full key becomes
 * "router_7".
 */
package app.keys;

/**
 * Builds the suffix of the "router_" preference keys, one per TrackerCategory id. App's +18
 * migration and AppHelpers.createRouter use it for the same id, so both meet on one key.
 */
public final class KeyBuilder {
    public static String indexKey(int id) {
        return Integer.toString(id);
    }
}
