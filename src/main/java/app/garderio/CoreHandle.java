package app.garderio;

import com.lanvonia.vpn.client.App;

/**
 * Wraps a core reference; with a null target every call returns null without logging.
 */
public final class CoreHandle {
    public final Object target;
    public volatile boolean silent;

    public CoreHandle(Object target) {
        this.target = target;
    }

    /** Calls a method on the core reflectively; returns null when there is no core or the call fails. */
    public final Object invokeMethod(String methodName, Class[] parameterTypes, Object... args) {
        if (target == null) return null;
        try {
            return target.getClass()
                    .getMethod(methodName, parameterTypes)
                    .invoke(target, args);
        } catch (Throwable e) {
            // Setting silent suppresses only this log line; the failure still yields null.
            if (!silent) App.logVpnService("Garderio " + methodName + " failed: " + ErrorFormatter.describe(e));
        }
        return null;
    }

}
