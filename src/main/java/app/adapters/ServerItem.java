/*
 * Holds one immutable row of the server list: a ServerEntry plus its best-server id, ping, flags
 * and generation, where a null entry means the placeholder row. Key, name and country are derived
 * once in the constructor, and the two strings are never null, so equality, hashing and diffing
 * work on plain values.
 */
package app.adapters;

import app.model.ServerEntry;
import app.residential.VersionedState;

import java.util.Objects;

public final class ServerItem implements VersionedState {
    public final boolean enabled;
    public final long key;
    public final ServerEntry server;
    public final String bestServerId;
    public final long ping;
    public final boolean flagged;
    public final boolean selected;
    public final long generation;
    public final boolean isPlaceholder;
    public final String name;
    public final String country;

    public ServerItem(ServerEntry server, String bestServerId, long ping, boolean flagged, boolean selected, long generation, boolean enabled) {
        this.enabled = enabled;
        // Long.MIN_VALUE is the placeholder's key; equals and diffing pair it with isPlaceholder
        // so it cannot be confused with a real id.
        this.key = server == null ? Long.MIN_VALUE : server.id;
        this.server = server;
        this.bestServerId = bestServerId;
        this.ping = ping;
        this.flagged = flagged;
        this.selected = selected;
        this.generation = generation;
        this.isPlaceholder = server == null;
        // Missing names and country codes become empty strings, so equals and the flag lookup by
        // country never receive null.
        this.name = (server == null || server.name == null) ? "" : server.name;
        this.country = (server == null || server.countryCode == null) ? "" : server.countryCode;
    }

    @Override
    public final boolean isReady() {
        // Ping 0 or below, or no best server, counts as not ready.
        return this.bestServerId != null && this.ping > 0;
    }

    @Override
    public final long getVersion() {
        // The version is the server id alone, so it stays the same when ping, generation or selection
        // change.
        return this.key;
    }

    /**
     * The ServerEntry reference itself is not compared, so items built from different entry
     * objects with equal derived fields are equal.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof ServerItem)) return false;
        ServerItem i = (ServerItem) o;
        return this.isPlaceholder == i.isPlaceholder
                && this.key == i.key && this.ping == i.ping
                && this.generation == i.generation && this.enabled == i.enabled
                && this.flagged == i.flagged && this.selected == i.selected
                && Objects.equals(this.name, i.name)
                && Objects.equals(this.country, i.country)
                && Objects.equals(this.bestServerId, i.bestServerId);
    }

    public final int hashCode() {
        return Objects.hash(isPlaceholder, key, name, country, bestServerId, ping, generation, flagged, selected, enabled);
    }
}
