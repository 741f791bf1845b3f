/*
 * Warms up the API service and loads ConfigStore. Any RuntimeException becomes a log line through
 * App.logKillSwitch instead of ending the thread.
 */
package startup;

import app.config.ConfigStore;

import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.App;

/**
 * Kind 26: App.onCreate's start-up work on its own thread. The session manager builds its HTTP
 * client and API service, and the routing settings are read, before the first screen needs them.
 */
public final class StartupRunnable implements Runnable {
    public final int kind;
    public final App app;

    public StartupRunnable(int kind, App app) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void run() {
        try {
            ApiHolder.instance.getApiService();
            // This is skipped when getApiService throws, because both calls share one try block.
            ConfigStore.load();
        } catch (RuntimeException e) {
            App.logKillSwitch("Start-up preparation failed: " + e);
        }
    }
}
