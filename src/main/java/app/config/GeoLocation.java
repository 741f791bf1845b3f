/*
 * Gson-mapped coordinate pair with a threshold for each axis, all kept as strings exactly as they
 * appear in the JSON.
 */
package app.config;

import com.google.gson.annotations.SerializedName;

public class GeoLocation {
    @SerializedName("latitude")
    public String latitude;
    @SerializedName("longitude")
    public String longitude;
    @SerializedName("threshold_latitude")
    public String thresholdLatitude;
    @SerializedName("threshold_longitude")
    public String thresholdLongitude;
}
