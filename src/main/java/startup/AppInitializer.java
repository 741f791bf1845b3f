/*
 * Fills AppCache's shared values map with the app version, package name, device model and SDK
 * level, then records an app_start event.
 */
package startup;

import android.os.Build;

import app.core.AppCache;
import app.core.AppHelpers;

import com.lanvonia.vpn.client.App;

/**
 * The main process's diagnostics initialiser (App.onCreate registers it with AppCache, which runs
 * it on its own thread): the values every later account_* record is read with.
 */
public final class AppInitializer {
    public static void initialize(App app) {
        AppCache.values.put("app_version", "3.3.36");
        AppCache.values.put("app_process", app.getPackageName());
        AppCache.values.put("device_model", AppHelpers.getDeviceModel());
        AppCache.values.put("android_sdk", Integer.toString(Build.VERSION.SDK_INT));
        // This is recorded only after the four puts, so all four values are already set when it is
        // made.
        AppCache.record("app_start");
    }
}
