/*
 * Checks that a push message handed to the messaging service posts notification 1003 on the push
 * channel, and that tapping it opens the splash screen. The intent's extras follow the form of the
 * MESSAGING_EVENT intent that Firebase Cloud Messaging delivers. The same extras build the
 * RemoteMessage that is passed directly to onMessageReceived.
 */
package com.lanvonia.vpn.client.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvonia.vpn.client.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessagingServiceTest {
    /** J23: a push message with a title and body shows notification 1003 on the push channel; tapping it opens Splash. */
    @Test
    public void pushMessageShowsANotificationThatOpensSplash() throws Exception {
        // The host's part: the message as FCM hands it to the service with the app in front (its MESSAGING_EVENT extras).
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1000000000")
                .putExtra("google.message_id", "0:1").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Maintenance").putExtra("gcm.n.body", "Servers restart at 02:00");
        // The service is created so its onCreate runs. The message itself is delivered by calling
        // onMessageReceived directly rather than through the intent.
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class, event).create().get();
        service.onMessageReceived(new RemoteMessage(event.getExtras()));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1003);
        assertEquals("Push Notifications", shown.getChannelId());
        assertEquals("Maintenance", shadowOf(shown).getContentTitle().toString());
        assertEquals("Servers restart at 02:00", shadowOf(shown).getContentText().toString());
        // Sending the content PendingIntent starts its activity, which Robolectric records on the
        // application.
        shown.contentIntent.send();
        assertEquals(SplashActivity.class.getName(), shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
