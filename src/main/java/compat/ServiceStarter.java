package compat;

import android.content.Context;
import android.content.Intent;

/**
 * API 26 call kept out of the callers, which check the SDK level first.
 */
public final class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
