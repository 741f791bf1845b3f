/*
 * Turns core exceptions into short text and points the core at its asset directory once per
 * process. It also stores and reads the scan results. Writes go through a shared-preferences
 * editor with apply. lookup reads a country's fields back and explains a miss by comparing the
 * stored cache key with the caller's cacheKey and scopePrefix. A stored "no result" keeps its time
 * and key but has no id or ping, so it reads as fresh but empty.
 */
package app.garderio;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ProxyConfig;
import app.core.AppHelpers;
import app.messaging.CacheEntry;
import app.storage.AppUtils;

import com.lanvonia.vpn.client.Api.MeasuredValue;
import com.lanvonia.vpn.client.App;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Error text for core failures, the core's one-time runtime setup, and the stored results of the
 * server scan. Every scan key is per login and starts with resultKey(""), so a reset can drop them
 * all by prefix. A country's result is stored as country_N_id/_ping/_time/_key, the fastest
 * server overall as global_id/_ping/_time.
 */
public abstract class ErrorFormatter {
    public static volatile boolean runtimeReady;

    /** The innermost cause's class and message; reflection wrappers are unwrapped. */
    public static String describe(Throwable error) {
        Throwable cause = error;
        // The loop stops at the first non-wrapper or at a wrapper with no cause. For example, an
        // InvocationTargetException wrapping an IOException yields the IOException.
        while ((cause instanceof InvocationTargetException || cause instanceof UndeclaredThrowableException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        // For example, an IOException with message "timeout" gives "IOException: timeout". A null
        // or empty message gives only the fully qualified class name.
        return message == null || message.isEmpty()
                ? cause.getClass().getName()
                : cause.getClass().getSimpleName() + ": " + message;
    }

    /** Points the core at the app's files directory for its geo data files, once per process. */
    public static synchronized void initRuntime(Context context) {
        // Checked inside the synchronized method, so concurrent callers set the property and log
        // only once.
        if (runtimeReady) return;
        String assets = context.getFilesDir().getAbsolutePath();
        // A JVM system property, so it applies to the whole process.
        System.setProperty("xray.location.asset", assets);
        runtimeReady = true;
        App.logVpnService("Garderio runtime ready: assets=" + assets);
    }

    public static String resultKey(String name) {
        // Every key is the per-login "scan_result_" key followed by the name, which gives the
        // shared prefix resultKey("").
        return AppHelpers.loginKey("scan_result_").concat(name);
    }

    /**
     * Returns exactly what resultKey returns.
     */
    public static String prefKey(String name) {
        return resultKey(name);
    }

    /** Null for a null or blank id, otherwise the trimmed id. */
    public static String normalizeId(String id) {
        if (id == null || id.trim().isEmpty()) return null;
        return id.trim();
    }

    /**
     * Reads a country's stored result. With a cacheKey, a result stored under another key is a
     * miss ("server_list_changed" within the same scopePrefix, "scope_changed" otherwise); without
     * one, only a missing entry is. The value is MeasuredValue(ping, time, id) of the winner, or null
     * for a stored "no result".
     */
    public static CacheEntry lookup(long country, String cacheKey, String scopePrefix) {
        String prefix = "country_" + country + "_";
        // A time that is absent (read as 0) or not positive means the country was never scanned.
        long time = AppUtils.getLong2(prefKey(prefix + "time"), 0L);
        if (time <= 0L) return new CacheEntry("missing", null, 0L);
        if (cacheKey != null) {
            String storedKey = AppUtils.getString3(prefKey(prefix + "key"), null);
            if (!cacheKey.equals(storedKey)) {
                // A stored key of null counts as a scope change. For example, with cacheKey
                // "eu:2", stored key "eu:1" and scopePrefix "eu:", the result is
                // server_list_changed; a stored key "us:1" gives scope_changed.
                boolean sameScope = storedKey != null && scopePrefix != null && storedKey.startsWith(scopePrefix);
                return new CacheEntry(sameScope ? "server_list_changed" : "scope_changed", null, time);
            }
        }
        String id = normalizeId(AppUtils.getString3(prefKey(prefix + "id"), null));
        long ping = AppUtils.getLong2(prefKey(prefix + "ping"), -1L);
        // A removed id or ping (ping read as -1) gives a hit with a null value and a null miss
        // reason. That separates "scanned, no server answered" from "not scanned".
        return new CacheEntry(null, id != null && ping > 0L ? new MeasuredValue(ping, time, id) : null, time);
    }

    public static void saveCountryResult(ProxyConfig server, long latencyMs, long time, String cacheKey) {
        String prefix = "country_" + server.countryId + "_";
        // apply writes asynchronously, so the four fields reach disk together but after this
        // method returns.
        SharedPreferences.Editor editor = AppUtils.getPrefs().edit();
        editor.putString(prefKey(prefix + "id"), server.id);
        editor.putLong(prefKey(prefix + "ping"), latencyMs);
        editor.putLong(prefKey(prefix + "time"), time);
        editor.putString(prefKey(prefix + "key"), cacheKey);
        editor.apply();
    }

    public static void saveCountryNoResult(long country, long time, String cacheKey) {
        String prefix = "country_" + country + "_";
        SharedPreferences.Editor editor = AppUtils.getPrefs().edit();
        // The winner is removed while time and key are still written, so lookup later treats the
        // entry as current and empty.
        editor.remove(prefKey(prefix + "id"));
        editor.remove(prefKey(prefix + "ping"));
        editor.putLong(prefKey(prefix + "time"), time);
        editor.putString(prefKey(prefix + "key"), cacheKey);
        editor.apply();
    }

    /**
     * The global result stores no cache key, so it is never checked against a server list or a
     * scope.
     */
    public static void saveGlobalResult(ProxyConfig server, long latencyMs, long time) {
        SharedPreferences.Editor editor = AppUtils.getPrefs().edit();
        editor.putString(prefKey("global_id"), server.id);
        editor.putLong(prefKey("global_ping"), latencyMs);
        editor.putLong(prefKey("global_time"), time);
        editor.apply();
    }
}
