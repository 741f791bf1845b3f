/*
 * Gson-mapped named group of GeoLocation entries, identified by a numeric id.
 */
package app.config;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class LocationGroup {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("vpnLocations")
    public ArrayList<GeoLocation> vpnLocations;

    public LocationGroup(String name, long id) {
        this.id = id;
        this.name = name;
        // Starts with an empty list, so callers can add locations without a null check.
        this.vpnLocations = new ArrayList<GeoLocation>();
    }
}
