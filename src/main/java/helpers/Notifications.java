package helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

/**
 * Notifications the app posts outside its services.
 */
public final class Notifications {
    /**
     * Notification 1001, on the disconnect channel: the server ended the session. Tapping it opens
     * contentIntent and dismisses it.
     */
    public static Notification buildDisconnected(Context context, PendingIntent contentIntent) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, App.disconnectChannelName) : new Notification.Builder(context);
        return builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Disconnected")
                .setContentText("Your session has ended. Please log in again.")
                .setContentIntent(contentIntent).setAutoCancel(true).build();
    }
}
