/*
 * Routes the splash screen's login answer: code 1 moves on, code 2 returns to the login step, and
 * any other code shows the retry dialog. onFinished also shows that dialog, and isCancelled tells
 * the caller when the activity has gone away.
 */
package app.login;

import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.Api.StatusListener;

/**
 * Kind 28: the splash screen's login. Valid server data leads on (navigateToNext); a refused
 * account, whose session was just ended, goes back to the login step; anything else offers to try
 * again.
 */
public final class LoginCallback implements StatusListener {
    public final int kind;
    public final SplashActivity activity;

    public LoginCallback(int kind, SplashActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgress(int result) {
        if (result == 1) {
            activity.navigateToNext();
        } else if (result == 2) {
            activity.checkLoginState();
        } else {
            // Every code other than 1 or 2, including 0 and negative codes, lands here.
            activity.showErrorDialog(false);
        }
    }

    @Override
    public final void onFinished() {
        // onFinished always offers a retry, with the same false flag that an unknown result uses.
        activity.showErrorDialog(false);
    }

    /** True while the splash screen still waits for the answer. */
    @Override
    public final boolean isCancelled() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
