/*
 * Posts a system notification for every incoming push message that carries a notification payload,
 * using its title and body, and only logs refreshed tokens. onCreate builds one PendingIntent that
 * opens SplashActivity, and every notification posted later reuses it as its tap action. This
 * works because Android runs onCreate before it delivers any message to the service.
 */
package com.lanvonia.vpn.client.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lanvonia.vpn.client.Activity.SplashActivity;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;
import app.core.NotificationBuilders;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Set once in onCreate and shared as the content intent of every notification posted by
     * onMessageReceived.
     */
    public PendingIntent notificationIntent;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without metadata posts nothing.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            Context applicationContext = getApplicationContext();
            int smallIcon = R.mipmap.ic_launcher;
            PendingIntent pendingIntent = this.notificationIntent;

            // From API 26 a notification needs a channel to be shown, so the builder gets the push
            // channel name there; older versions use the builder without a channel.
            Notification build = (Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.newBuilder(applicationContext, App.pushNotificationsChannelName) : new Notification.Builder(applicationContext))
                    .setSmallIcon(smallIcon).setContentTitle(title).setContentText(body).setContentIntent(pendingIntent).build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The fixed id 1003 makes each new message replace the previous notification
                // instead of adding another one.
                notificationManager.notify(1003, build);
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The token is only written to the log here; this method neither stores it nor sends it
        // anywhere.
        App.logKillSwitch("----------****----- token " + token);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        int sdkInt = Build.VERSION.SDK_INT;

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        if (sdkInt >= 23) {

            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        Intent intent;
        intent = new Intent(this, SplashActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and
        // refreshes its extras.
        this.notificationIntent = PendingIntent.getActivity(this, 0, intent, flags);
    }
}
