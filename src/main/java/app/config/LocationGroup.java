package app.config;

import java.util.ArrayList;

import json.JsonField;

public class LocationGroup {
    @JsonField("id")
    public long id;
    @JsonField("name")
    public String name;
    @JsonField("vpnLocations")
    public ArrayList<GeoLocation> vpnLocations;

    public LocationGroup(String name, long id) {
        this.id = id;
        this.name = name;
        // Starts as an empty list, so locations can be added without a null check.
        this.vpnLocations = new ArrayList<GeoLocation>();
    }
}
