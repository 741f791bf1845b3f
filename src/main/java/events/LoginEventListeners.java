package events;

import com.lanvonia.vpn.client.Api.CallState;
import com.lanvonia.vpn.client.Api.TimingEventListener;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

/**
 * Event listener factory for login calls: kind 5 wraps the client's own listener in a
 * TimingEventListener that records the call in the shared CallState.
 */
public final class LoginEventListeners implements EventListener.Factory {
    public final int kind;
    public final Object client;
    public final Object state;

    public LoginEventListeners(int kind, Object client, Object state) {
        this.kind = kind;
        this.client = client;
        this.state = state;
    }

    @Override
    public EventListener create(Call call) {
        switch (kind) {
            default:
                return new TimingEventListener(((OkHttpClient) client).eventListenerFactory().create(call), (CallState) state);
        }
    }
}
