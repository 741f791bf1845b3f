/*
 * Writes a named event with its JSON parameters to the app's log. The reporter is built from a
 * ContextWrapper and keeps only its application context.
 */
package app.analytics;

import android.content.Context;
import android.content.ContextWrapper;

import com.lanvonia.vpn.client.App;

import org.json.JSONObject;

/**
 * Reports device details the app cannot work out by itself (for example its network interfaces
 * when the share screen finds no address). There is no analytics service: reports go to the log.
 */
public final class EventReporter {
    /** Made on first use and kept for the process. */
    public static EventReporter instance;

    public final Context context;

    public EventReporter(ContextWrapper context) {
        // Keeping the application context rather than the wrapper means the static instance never
        // holds an activity alive.
        this.context = context.getApplicationContext();
    }

    public final void reportEvent(String event, JSONObject params) {
        // params is printed through JSONObject's toString, and a null params prints as "null".
        App.logKillSwitch(event + ": " + params);
    }
}
