/*
 * Runs startup as a sequence of steps tracked in currentStep. The first VPN state received at step
 * 1 while in the foreground decides the path. State 4082 goes straight to navigateToNext as a
 * returning user; any other state moves to step 2 and sends a version check whose result goes to a
 * VersionCheckCallback. onResume re-runs step 3 (update dialog) or step 4 (login check) when the
 * flow is at either one. checkLoginState shows a login sheet, skips the login request, or sends
 * it. navigateToNext then opens ConnectedActivity or MainActivity.
 */
package com.lanvonia.vpn.client.Activity;

import update.UpdateInfo;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.FragmentManager;

import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.Api.LoginResponse;
import com.lanvonia.vpn.client.Api.VpnSessionManager;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import app.sheets.LoginSheet;

import java.lang.ref.WeakReference;

import app.core.AppHelpers;

import app.dispatch2.Dispatcher;

import app.login.LoginCallback;

import app.version.VersionCheckCallback;

import app.config.ConfigStore;

import app.activity.BaseVpnActivity;
import app.activity.RetryDialogClickListener;
import app.activity.SplashDialogClickListener;

public class SplashActivity extends BaseVpnActivity {

    /**
     * showUpdateDialog reads downloadLink from this, so it must be set before that method runs.
     */
    public UpdateInfo updateInfo;
    /**
     * Makes the update dialog's negative button Exit instead of Skip.
     */
    public boolean isForcedUpdate = false;
    /**
     * Set when the first state is 4082; it makes navigateToNext open ConnectedActivity instead of
     * MainActivity.
     */
    public boolean isReturningUser = false;
    public int currentStep = 1;
    /**
     * While true, the first-state handling and canShowDialog both back off.
     */
    public boolean isPaused = false;
    public static final int DEFAULT_STATE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public final void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1003);
        isPaused = false;
        // Repeats the step the flow is parked at, so a dialog or login sheet skipped while paused
        // gets another chance.
        if (currentStep == 3) showUpdateDialog();
        if (currentStep == 4) checkLoginState();
    }

    @Override
    public final void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public final void onKillSwitchChanged(boolean isActive) {
        // An active kill switch replaces this screen with KillSwitchActivity.
        if (isActive) {
            startActivity(new Intent(this, KillSwitchActivity.class));
            finish();
        }
    }

    @Override
    public final void updateVpnState(int state) {
        // Only a state that arrives at step 1 while in the foreground is acted on, so the version
        // check or the navigation starts once.
        if (currentStep != 1 || isPaused) return;
        if (state != 4082) {
            // The step advances before the request is queued, so a second callback cannot queue
            // another request.
            currentStep = 2;
            VpnSessionManager manager = ApiHolder.instance;
            VersionCheckCallback callback = new VersionCheckCallback(26, this);
            manager.getApiService().getVersion("android", "3.3.36").enqueue(new Dispatcher(10, callback));
        } else {
            isReturningUser = true;
            navigateToNext();
        }
    }

    @Override
    public final void endSession() {
    }

    public final boolean canShowDialog(FragmentManager fm) {
        // All five conditions must hold. isStateSaved is checked because showing a fragment after
        // state is saved throws IllegalStateException.
        return !isPaused && !isFinishing() && !isDestroyed() && !fm.isDestroyed() && !fm.isStateSaved();
    }

    public final void showErrorDialog(boolean retry) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(Html.fromHtml("<font color='#ea515a'>Error</font>"))
                .setMessage("An error occurred.try again?")
                .setPositiveButton("Yes", new RetryDialogClickListener(this, retry, 1))
                .setNegativeButton("Exit", new SplashDialogClickListener(this, 4))
                .create();
        showAlertDialog(dialog);
    }

    public final void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("New version")
                .setMessage("A new version available.\nUpdate now?")
                .setPositiveButton("Update", new SplashDialogClickListener(this, 0));
        // Download appears only when a link exists, and the negative button is Exit for a forced
        // update and Skip otherwise.
        if (updateInfo.downloadLink != null) builder.setNeutralButton("Download", new SplashDialogClickListener(this, 1));
        if (isForcedUpdate) builder.setNegativeButton("Exit", new SplashDialogClickListener(this, 2));
        else builder.setNegativeButton("Skip", new SplashDialogClickListener(this, 3));
        showAlertDialog(builder.create());
    }

    public final void checkLoginState() {
        String u = AppHelpers.getUsername();
        String p = AppHelpers.getPassword();
        // Missing credentials clear the stored config and show the login sheet. The tag lookup
        // keeps repeated resumes from stacking duplicate sheets.
        if (u.isEmpty() || p.isEmpty()) {
            ConfigStore.clear();
            FragmentManager fm = getSupportFragmentManager();
            if (canShowDialog(fm) && fm.findFragmentByTag("login_dialog_fragment") == null) {
                LoginSheet s = new LoginSheet();
                s.setCancelable(false);
                s.activityRef = new WeakReference<>(this);
                s.show(fm, "login_dialog_fragment");
            }
            return;
        }
        VpnSessionManager manager = ApiHolder.instance;
        // Skip the login request when a usable configuration is already stored
        com.google.gson.JsonObject config = LoginResponse.parse(AppHelpers.getLoginData());
        // The fast path needs a parsed config with at least one group, status 1, and App.instance
        // present; failing any of these falls through to a real login.
        if (config != null && config.getAsJsonArray("groups").size() > 0 && LoginResponse.getStatus(config) == 1
                && App.instance != null) {
            navigateToNext();
            return;
        }
        manager.login(new LoginCallback(28, this), false);
    }

    public final void navigateToNext() {
        // Both routes need App.instance. When it is null, an error dialog with a retry option is
        // shown instead of navigating.
        if (isReturningUser) {
            if (App.instance != null) {
                startActivity(new Intent(this, ConnectedActivity.class));
                finish();
            } else showErrorDialog(true);
        } else {
            if (App.instance != null) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else showErrorDialog(true);
        }
    }
}
