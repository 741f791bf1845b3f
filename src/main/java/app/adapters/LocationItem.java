/*
 * Immutable row model for the location list: one location with its selected, fastest and available
 * flags and the stable id LocationAdapter assigned to its key.
 */
package app.adapters;

import java.util.Objects;

import app.residential.VersionedState;
import app.residential.VpnLocation;

public final class LocationItem implements VersionedState {
	public final VpnLocation server;
	public final boolean selected;
	public final boolean fastest;
	public final boolean available;
	public final long id;

	public LocationItem(VpnLocation server, boolean selected, boolean fastest, boolean available, long id) {
		this.server = server;
		this.selected = selected;
		this.fastest = fastest;
		this.available = available;
		this.id = id;
	}

	@Override
	public final boolean isReady() {
		// Ready only when sortKey is positive.
		return server.sortKey > 0L;
	}

	@Override
	public final long getVersion() {
		return id;
	}

	/**
	 * Compares content without id and selected, so an item whose only change is its selection
	 * still counts as the same content; equals adds both back.
	 */
	public final boolean isSameContent(LocationItem other) {
		return other != null && available == other.available && fastest == other.fastest && server.equals(other.server);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof LocationItem) {
			LocationItem other = (LocationItem)obj;
			if (id == other.id && selected == other.selected && isSameContent(other)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(id, server, selected, fastest, available);
	}
}
