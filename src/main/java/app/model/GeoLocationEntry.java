/*
 * Holds one coordinate entry as Gson reads it; both coordinate pairs stay strings, so turning them
 * into numbers is left to the caller.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A coordinate of a country, kept as strings as in the JSON; kind 1 entries are the mock locations.
 */
public final class GeoLocationEntry {
    @SerializedName("kind")
    public int kind;
    @SerializedName("latitude")
    public String latitude;
    @SerializedName("longitude")
    public String longitude;
    @SerializedName("threshold_latitude")
    public String thresholdLatitude;
    @SerializedName("threshold_longitude")
    public String thresholdLongitude;
}
