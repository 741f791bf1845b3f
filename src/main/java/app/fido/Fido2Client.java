/*
 * Client for the "Fido.FIDO2_API" entry point. The class-wide API descriptor is built once in the
 * static block, and each instance passes its context, activity, options and handler to
 * EventSender.
 */
package app.fido;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

import builders.ClientBuilder;

import client.ClientOptions;
import client.EventSender;
import client.MainHandler;

import listeners.ListenerHolder;

import source.ClockSource;

public final class Fido2Client extends EventSender {
    public static final ClockSource API;

    static {
        ListenerHolder holder = new ListenerHolder(17);
        API = new ClockSource("Fido.FIDO2_API", new ClientBuilder(2), holder);
    }

    public Fido2Client(Context context, HiddenActivity hiddenActivity, ClockSource clockSource, ClientOptions options, MainHandler mainHandler) {
        super(context, hiddenActivity, clockSource, options, mainHandler);
    }
}
