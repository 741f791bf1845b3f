/*
 * Represents one logged-in device as Gson reads it. Two sessions are equal only when both id and
 * name match, with nulls included, and hashCode hashes the same pair.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A device logged in to the account; id is that device's device_token.
 */
public final class Session {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;

    @Override
    public boolean equals(Object o) {
        return o instanceof Session && Objects.equals(id, ((Session) o).id) && Objects.equals(name, ((Session) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
