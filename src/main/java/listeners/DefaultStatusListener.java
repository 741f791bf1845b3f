package listeners;

import com.lanvonia.vpn.client.Api.StatusListener;
import com.lanvonia.vpn.client.App;

/**
 * Listener of a re-login that no screen waits for: kind 7 the 30-minute refresh, kind 8 a
 * re-login on resume or after a running one. It is always still wanted; results are only logged.
 */
public final class DefaultStatusListener implements StatusListener {
    public final int kind;

    public DefaultStatusListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onProgress(int count) {
        switch (kind) {
            case 7:
                App.logKillSwitch("scheduled re-login result:" + count);
                return;
            default:
                App.logKillSwitch("re-login result:" + count);
        }
    }

    @Override
    public void onFinished() {
        switch (kind) {
            case 7:
                App.logKillSwitch("scheduled re-login ended without a result");
                return;
            default:
                App.logKillSwitch("re-login ended without a result");
        }
    }

    @Override
    public boolean isCancelled() {
        return true;
    }
}
