/*
 * Reads and writes one password string under the key "password" in the private "credentials"
 * preferences. The preferences are fetched from appContext on every call. Writes and removals use
 * commit, so they finish on disk before the call returns.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account password, kept apart from the other settings in the app's private "credentials"
 * preferences. appContext is set by App before any use.
 */
public final class CredentialStore {
    public static Context appContext;
    /** The Wi-Fi state receiver ProxyShareActivity registers while resumed. */
    public static BroadcastReceiver wifiStateReceiver;

    public static synchronized SharedPreferences store() {
        // Throws NullPointerException if appContext has not been set yet.
        return appContext.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    /** The stored password, or null when none is stored. */
    public static String loadPassword() {
        return store().getString("password", null);
    }

    /** True once the password is written to disk. */
    public static boolean storePassword(String password) {
        // commit blocks until the write is done and returns false if it failed, unlike apply.
        return store().edit().putString("password", password).commit();
    }

    public static void clear() {
        store().edit().remove("password").commit();
    }
}
