package app.adapters;

import app.model.ServerEntry;
import app.residential.VersionedState;

import java.util.Objects;

public final class ServerItem implements VersionedState {
    public final boolean enabled;
    public final long key;
    public final ServerEntry server;
    public final String url;
    public final long ping;
    public final boolean flagged;
    public final boolean selected;
    public final long load;
    public final boolean isPlaceholder;
    public final String name;
    public final String country;

    public ServerItem(ServerEntry server, String url, long ping, boolean flagged, boolean selected, long load, boolean enabled) {
        this.enabled = enabled;
        // A null server marks the placeholder, with key Long.MIN_VALUE. Name and country fall back
        // to "", so equals and hashCode never see null for them.
        this.key = server == null ? Long.MIN_VALUE : server.id;
        this.server = server;
        this.url = url;
        this.ping = ping;
        this.flagged = flagged;
        this.selected = selected;
        this.load = load;
        this.isPlaceholder = server == null;
        this.name = (server == null || server.name == null) ? "" : server.name;
        this.country = (server == null || server.countryCode == null) ? "" : server.countryCode;
    }

    @Override
    public final boolean isReady() {
        // Ping 0 or below, or a missing url, counts as not ready.
        return this.url != null && this.ping > 0;
    }

    @Override
    public final long getVersion() {
        // The version is the server id alone, so it stays the same when ping, load or selection
        // change.
        return this.key;
    }

    /**
     * Compares every field except the ServerEntry reference itself; hashCode uses the same fields,
     * so the two stay consistent.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof ServerItem)) return false;
        ServerItem i = (ServerItem) o;
        return this.isPlaceholder == i.isPlaceholder
                && this.key == i.key && this.ping == i.ping
                && this.load == i.load && this.enabled == i.enabled
                && this.flagged == i.flagged && this.selected == i.selected
                && Objects.equals(this.name, i.name)
                && Objects.equals(this.country, i.country)
                && Objects.equals(this.url, i.url);
    }

    public final int hashCode() {
        return Objects.hash(isPlaceholder, key, name, country, url, ping, load, flagged, selected, enabled);
    }
}
