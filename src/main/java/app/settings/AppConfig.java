/*
 * Keeps the per-app routing settings in volatile fields, so tunnel threads see each reload. The
 * lock and the cacheStale flag are static and shared by all instances.
 */
package app.settings;

import java.util.ArrayList;

import app.core.AppHelpers;
import app.storage.AppUtils;

/**
 * Per-app routing as the tunnel reads it: whether it is on and which packages stay outside. It is
 * reloaded from the preferences when they change (PrefsListener kind 1) and through ConfigStore.
 */
public final class AppConfig {
    public static final Object lock = new Object();
    public static volatile boolean cacheStale = true;
    public volatile boolean perAppEnabled;
    public volatile ArrayList<String> disabledApps = new ArrayList<>();

    /** "disabled_apps" holds package names, each followed by a comma. */
    public void reload() {
        perAppEnabled = AppHelpers.isPerAppEnabled();
        // A new list is built first and then swapped in whole, so readers never see a half-filled
        // list.
        ArrayList<String> apps = new ArrayList<>();
        // For example, "a.b,c.d," splits into "a.b" and "c.d"; an empty preference gives one empty
        // string, which the check drops.
        for (String name : AppUtils.getString3("disabled_apps", "").split(",")) {
            if (!name.isEmpty()) {
                apps.add(name);
            }
        }
        disabledApps = apps;
    }
}
