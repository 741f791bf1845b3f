/*
 * Wraps the channel-taking Notification.Builder constructor, added in API 26, in one method that
 * callers use after their own SDK check.
 */
package app.core;

import android.app.Notification;
import android.content.Context;

/**
 * API 26 builder kept out of the callers, which check the SDK level first.
 */
public final class NotificationBuilders {
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
