/*
 * Sets up the app-wide static state that the activities read: the instance, the preferences, the
 * debug flag and performanceTier. It also offers log helpers that write only in debug mode, and
 * createSession, which returns null on failure. onCreate prepares the preferences and the
 * credential context in every process. Only in the process whose name equals the package name does
 * it go on to register the payload task, collect the previous crash, clear the kill-switch prime
 * after a force stop or a user stop, move an old preference, start the startup thread and measure
 * the device tier.
 */
package com.lanvonia.vpn.client;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.ApplicationStartInfo;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.tasks.PayloadTask;

import app.callbacks.MultiDispatcher;

import java.util.List;

import app.core.AppCache;
import app.core.AppHelpers;
import app.core.CredentialStore;
import app.core.GoCrashReporter;

import app.storage.AppUtils;

import startup.StartupRunnable;

import app.keys.KeyBuilder;

import tiers.TierAdjustment;

public class App extends Application {
    public static final Binder serviceToken = new Binder();
    /**
     * Set only at the end of onCreate in the main process; in other processes it keeps the int
     * default of 0.
     */
    public static int performanceTier;
    public static final int idleTimeoutMillis = 30 * 60 * 1000; // 30 دقیقه
    public static final String killSwitchLogTag = "APP_QUICKNET";
    public static final String vpnServiceLogTag = "SERVICE_QUICKNET";
    public static final String vpnServiceChannelName = "Vpn Service";
    public static final String shareConnectionChannelName = "Share VPN Connection";
    public static final String disconnectChannelName = "Disconnect Service";
    public static final String killSwitchChannelName = "Kill Switch Service";
    public static final String pushNotificationsChannelName = "Push Notifications";

    public static App instance;
    /**
     * Reset in onCreate from the stored debug preference; both log helpers discard their messages
     * while it is false.
     */
    public static boolean debugMode = false;

    /**
     * Any Exception thrown by the constructor is turned into null, so callers must check the
     * result, as ConnectedActivity does.
     */
    public static MultiDispatcher createSession() {
        try {
            return new MultiDispatcher(13);
        } catch (Exception e) {
            return null;
        }
    }

    public static void logKillSwitch(String message) {
        if (!debugMode) return;

        Log.i(killSwitchLogTag, message);
    }

    public static void logVpnService(String message) {
        if (!debugMode) return;

        Log.i(vpnServiceLogTag, message);
    }


    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        getCacheDir();

        String packageName = getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            packageName = getPackageName();
        }
        // Gives the same name that the platform uses for an app's default shared preferences.
        String prefsName = packageName + "_preferences";

        // Assigned before every preference read in the rest of this method.
        AppUtils.prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The context is assigned while the CredentialStore class lock is held.
        synchronized (CredentialStore.class) {
            CredentialStore.appContext = getApplicationContext();
        }
        // Starts as false, so only a stored true turns logging on.
        debugMode = false;
        boolean debugEnabled = AppUtils.getBoolean2("is_debug_mode_280", false);
        if (debugEnabled) {
            debugMode = true;
        }

        // Secondary processes (the Kill Switch one) skip the rest of the setup
        String procName = null;
        // From API 28 the name comes straight from the platform; below that it comes from the
        // running-process entry whose pid matches this process.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            procName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                int myPid = android.os.Process.myPid();
                List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                if (procs != null) {
                    for (ActivityManager.RunningAppProcessInfo p : procs) {
                        if (p.pid == myPid) {
                            procName = p.processName;
                            break;
                        }
                    }
                }
            }
        }
        // If no name was found, procName stays null, the comparison fails and this process skips
        // the rest of the setup.
        if (!getPackageName().equals(procName)) {
            logKillSwitch("Initialized dedicated Kill Switch process");
            return;
        }

        AppCache.register(new PayloadTask(19, this));

        GoCrashReporter.collectPreviousFatal(this);

        // Runs only when the kill switch is on. On API 35 and up, the newest start record is
        // checked for a force stop; on API 30 to 34, the newest exit record is checked for a
        // user-requested stop. Either case clears the prime, older releases do nothing, and any
        // Throwable is logged so that startup goes on.
        if (AppHelpers.isKillSwitchEnabled()) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        List<ApplicationStartInfo> starts = activityManager.getHistoricalProcessStartReasons(1);
                        if (!starts.isEmpty() && starts.get(0).wasForceStopped()) {
                            AppHelpers.setKillSwitchPrimed(false);
                            logKillSwitch("Kill Switch prime cleared after force-stopped app restart");
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
                        if (!exits.isEmpty() && exits.get(0).getReason() == ApplicationExitInfo.REASON_USER_REQUESTED) {
                            AppHelpers.setKillSwitchPrimed(false);
                            logKillSwitch("Kill Switch prime cleared after user-requested app stop");
                        }
                    }
                } catch (Throwable throwable) {
                    logKillSwitch("Unable to inspect previous app stop reason: " + throwable);
                }
            }
        }

        // جابجایی قدیمی 18+
        boolean b18 = AppUtils.getBoolean2(AppHelpers.loginKey("block_18_content"), false);
        // Converts the old per-login flag into a router_ key and then deletes the old flag, so the
        // move happens only once.
        if (b18) {
            AppUtils.putBoolean("router_".concat(KeyBuilder.indexKey(3)), true);
            AppUtils.removeList(AppHelpers.loginKey("block_18_content"));
        }

        // Runs on its own thread, so onCreate does not wait for it.
        new Thread(new StartupRunnable(26, this)).start();

        // تعیین ظرفیت دستگاه
        int tier = 1;
        {
            Context ctx = getApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            boolean isTv = pm.hasSystemFeature("android.software.leanback") || pm.hasSystemFeature("android.hardware.type.television");
            UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                isTv = true;
            }
            if (!isTv) {
                ActivityManager amUi = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                amUi.getMemoryInfo(mi);
                // Converts bytes to binary gigabytes; for example, 3,221,225,472 bytes gives 3.0.
                double totalGB = mi.totalMem / (1024.0 * 1024 * 1024);
                // Never below 1, so the core checks below always see a positive count.
                int cores = Math.max(Runtime.getRuntime().availableProcessors(), 1);

                tier = totalGB >= 6.0 ? 3 : (totalGB >= 2.9 ? 2 : 1);
                // TierAdjustment.pick can adjust the base. Case 1 raises the tier to 3 with at
                // least 8 cores and 4 GB, or drops it to 1 with 2 cores or fewer. Case 2 sets 2
                // with 4 cores or fewer. Example: 3 GB with 8 cores under case 1 stays at 2,
                // because the RAM is below 4 GB.
                switch (TierAdjustment.pick(tier)) {
                    case 1:
                        if (cores >= 8 && totalGB >= 4.0) {
                            tier = 3;
                        } else if (cores <= 2) {
                            tier = 1;
                        }
                        break;
                    case 2:
                        if (cores <= 4) tier = 2;
                        break;
                }
            }
        }
        performanceTier = tier;
    }
}
