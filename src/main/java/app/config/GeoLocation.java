package app.config;

import json.JsonField;

/**
 * Coordinates are kept as strings, exactly as they appear in JSON.
 */
public class GeoLocation {
    @JsonField("latitude")
    public String latitude;
    @JsonField("longitude")
    public String longitude;
    @JsonField("threshold_latitude")
    public String thresholdLatitude;
    @JsonField("threshold_longitude")
    public String thresholdLongitude;
}
