/*
 * Reads and writes app settings through AppUtils, many of them scoped to the signed-in user by
 * loginKey, which prefixes keys with the stored username. Kill-switch, group, server and feature
 * flags live under these per-login keys. The UUID, device token, purchase records, skip-update
 * count, router flags and test URL use global keys. Credentials move between the plain "password"
 * preference and CredentialStore. logout and savePassword are synchronized on the class and bump
 * sessionGeneration.
 */
package app.core;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import app.config.TrackerCategory;
import app.storage.AppUtils;
import app.keys.KeyBuilder;
import app.billing.PurchaseInfo;
import app.router.RouterData;
import app.model.ServerGroup;


import java.util.UUID;

/**
 * Static helpers for per-login preferences and the other stored settings.
 */
public abstract class AppHelpers {

    /**
     * Bumped under the class lock by logout and savePassword. Being volatile, other
     * threads see the new count without locking.
     */
    public static volatile long sessionGeneration;

    /**
     * Turning the switch off also clears the primed flag, so a later re-enable starts unprimed and
     * isKillSwitchActive stays false until it is primed again.
     */
    public static void setKillSwitchEnabled(boolean enabled) {
        AppUtils.putBoolean(loginKey("kill_switch_enable"), enabled);
        if (!enabled) {
            setKillSwitchPrimed(false);
        }
    }

    public static void setKillSwitchPrimed(boolean primed) {
        AppUtils.putBoolean(loginKey("kill_switch_primed"), primed);
    }

    public static void saveGroupLastServerId(ServerGroup serverGroup, long serverId) {
        // The key embeds the group id: group 5 for user "bob" gives
        // "login_bob_group_5_last_server_id_".
        AppUtils.putLong(loginKey("group_" + serverGroup.id + "_last_server_id_"), serverId);
    }

    public static void savePurchaseInformation(String productId, PurchaseInfo purchaseData) {
        // Keys are global, not per-login, and use the lower-cased product id, so "Pro" and "pro"
        // share one record and one timestamp.
        String purchaseKey = "purchase_information_" + productId.toLowerCase();
        String timestampKey = "purchase_information_last_time_" + productId.toLowerCase();
        AppUtils.putString(purchaseKey, new com.google.gson.Gson().toJson(purchaseData, PurchaseInfo.class));
        AppUtils.putLong(timestampKey, System.currentTimeMillis());
    }

    public static String getOrCreateUuid() {
        // Generated on the first call and persisted, so later calls return the same value until
        // the preference is removed.
        String uuid = AppUtils.getString3("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppUtils.putString("UUID", uuid);
        }
        return uuid;
    }

    public static String getLoginData() {
        return AppUtils.getString3(loginKey("data"), "");
    }

    /**
     * Prefers CredentialStore, and removes the plain "password" preference once a stored password
     * exists. If loadPassword throws, the result is "" with no fallback. Otherwise the plain
     * preference is moved into CredentialStore and removed only when storePassword succeeds; it is
     * returned either way.
     */
    public static String getPassword() {
        try {
            String pass = CredentialStore.loadPassword();
            if (pass != null) {
                AppUtils.removeList("password");
                return pass;
            }
        } catch (Exception e) {
            return "";
        }
        String pass2 = AppUtils.getString3("password", "");
        if (pass2.isEmpty() || !CredentialStore.storePassword(pass2)) {
            return pass2;
        }
        AppUtils.removeList("password");
        return pass2;
    }

    public static String getUsername() {
        return AppUtils.getString3("username", "");
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + '-' + Build.MODEL;
    }

    public static String getOrCreateDeviceToken() {
        // Same create-once pattern as getOrCreateUuid, under its own global key.
        String str = AppUtils.getString3("device_token", null);
        if (str == null) {
            str = UUID.randomUUID().toString();
            AppUtils.putString("device_token", str);
        }
        return str;
    }

    /**
     * Username "bob" and key "data" give "login_bob_data"; with no stored username the prefix
     * becomes "login__".
     */
    public static String loginKey(String key) {
        return ("login_" + getUsername() + "_").concat(key);
    }

    public static long getGroupLastServerId(ServerGroup serverGroup) {
        // -1 means no server has been saved for this group under the current login.
        return AppUtils.getLong2(loginKey("group_" + serverGroup.id + "_last_server_id_"), -1L);
    }

    public static long getLastGroupId() {
        return AppUtils.getLong2(loginKey("last_group_id"), -1L);
    }

    /**
     * Stored "1.2:::3" with versionName "1.2" strips the prefix and returns 3; stored "1.1:::3"
     * with versionName "1.2" is left whole, fails to parse and gives 0, so the count resets when
     * the version changes.
     */
    public static int getSkipUpdateCount(String versionName) {
        String value = AppUtils.getString3("last_skip_update_version", null);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.replace(versionName + ":::", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public static Object getParcelableCompat(String key, Bundle extras) {
        // From API 34 the typed overload is used; older versions read the value untyped and return
        // it only when it is a RouterData, so a missing or other-typed value gives null.
        if (Build.VERSION.SDK_INT >= 34) {
            return extras.getParcelable(key, RouterData.class);
        }
        Parcelable parcelable = extras.getParcelable(key);
        if (RouterData.class.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    public static long getPurchaseLastTime(String productId) {
        // 0 when no purchase has been saved for this product.
        return AppUtils.getLong2("purchase_information_last_time_" + productId.toLowerCase(), 0L);
    }

    public static TrackerCategory createRouter(int id, String defaultName) {
        String key = "router_".concat(KeyBuilder.indexKey(id));
        // A missing stored flag counts as disabled, and the name always comes from the caller.
        boolean enabled = AppUtils.getBoolean2(key, false);
        TrackerCategory router = new TrackerCategory();
        router.id = id;
        router.name = defaultName;
        router.enabled = enabled;
        return router;
    }

    public static String getTestUrl() {
        return AppUtils.getString3("test_url", null);
    }

    public static void incrementSkipUpdateVersion(String versionName) {
        int count = getSkipUpdateCount(versionName) + 1;
        AppUtils.putString("last_skip_update_version", versionName + ":::" + count);
    }

    public static boolean isKillSwitchEnabled() {
        return AppUtils.getBoolean2(loginKey("kill_switch_enable"), false);
    }

    public static boolean isKillSwitchActive() {
        // Active needs both the enabled and the primed flag of the current login.
        return isKillSwitchEnabled() && AppUtils.getBoolean2(loginKey("kill_switch_primed"), false);
    }

    public static boolean isPerAppEnabled() {
        return AppUtils.getBoolean2(loginKey("per_app_enable"), false);
    }

    public static boolean isResidentialSelected() {
        return AppUtils.getBoolean2(loginKey("residential_selected"), false);
    }

    public static synchronized void logout() {
        sessionGeneration += 1L;
        // These per-login removals run while the username is still stored, so they resolve to this
        // user's prefix; the last loginKey("data") removal runs after "username" is removed and so
        // targets "login__data".
        AppUtils.removeList(loginKey("data"));
        AppUtils.removeList(loginKey("residential_traffic_v1"));
        CredentialStore.clear();
        AppUtils.removeList("username");
        AppUtils.removeList("password");
        AppUtils.removeList("is_login_mode");
        AppUtils.removeList(loginKey("data"));
    }

    public static synchronized void savePassword(String password) {
        sessionGeneration++;
        // The plain preference is removed only after CredentialStore accepts the password; if
        // storing fails it is left in place.
        if (CredentialStore.storePassword(password)) {
            AppUtils.removeList("password");
        }
    }
}
