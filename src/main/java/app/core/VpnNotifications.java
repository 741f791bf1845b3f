/*
 * Builds ongoing notifications for the VPN, kill-switch and share services, each on its own
 * channel. They share one base builder with the launcher icon, a title and a text, and each adds
 * its tap intent or action.
 */
package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

/**
 * The services' ongoing notifications, each on its own channel.
 */
public final class VpnNotifications {

    public static Notification.Builder ongoing(Context context, String channel, String title, String text) {
        // Below API 26 there are no channels, so the older constructor is used and the channel is
        // ignored.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.newBuilder(context, channel) : new Notification.Builder(context);
        // Ongoing notifications cannot be swiped away while their service runs.
        return builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text).setOngoing(true);
    }

    /** GeneralVpnService's notification; tapping it opens the app. */
    public static Notification buildVpnNotification(Context context, String text, PendingIntent contentIntent) {
        return ongoing(context, App.vpnServiceChannelName, "LANVONIA VPN", text).setContentIntent(contentIntent).build();
    }

    /** The kill switch's notification, with an action that disables it. */
    public static Notification buildKillSwitchNotification(Context context, String title, String text, PendingIntent disableIntent) {
        // An icon id of 0 gives the Disable action no icon.
        return ongoing(context, App.killSwitchChannelName, title, text).addAction(0, "Disable", disableIntent).build();
    }

    /**
     * Tapping the notification opens contentIntent.
     */
    public static Notification buildProxyShareNotification(Context context, PendingIntent contentIntent) {
        return ongoing(context, App.shareConnectionChannelName, "Share VPN Connection", "Sharing the VPN on the local network")
                .setContentIntent(contentIntent).build();
    }
}
