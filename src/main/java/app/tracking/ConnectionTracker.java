/*
 * A plain holder with no logic of its own: mode starts null, and pinned and opened start false.
 */
package app.tracking;

/**
 * How the connected screen is entered: "new_connection" after a connection attempt of this
 * activity, otherwise "existing_connection". A pinned tracker keeps its mode; opened records that
 * ConnectedActivity was started for it.
 */
public final class ConnectionTracker {
    public String mode;
    public boolean pinned;
    public boolean opened;
}
