/*
 * Gson reads one country of a group into this class; servers and locations are null when their
 * keys are absent. kind is an Integer, so a missing kind stays null rather than 0.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A country of a group: its flag code, its endpoints and the coordinates offered for mock
 * location.
 */
public final class ServerEntry {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    /** Two-letter code that names the flag asset. */
    @SerializedName("country_code")
    public String countryCode;
    /** 1 when the endpoints' size numbers are used (Smart mode). */
    @SerializedName("kind")
    public Integer kind;
    @SerializedName("servers")
    public ArrayList<ServerEndpoint> servers;
    @SerializedName("locations")
    public ArrayList<GeoLocationEntry> locations;
}
