/*
 * Gson document for the cached probe state: a scope string, a version that defaults to 1, nested
 * string-to-Long maps under countries, and a list of AsnRow rows.
 */
package com.lanvonia.vpn.client.Residential;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProbeState {
    @SerializedName("scope")
    String scope;
    @SerializedName("version")
    int version = 1;
    @SerializedName("countries")
    Map<String, Map<String, Long>> countries = new HashMap<>();
    @SerializedName("rows")
    List<AsnRow> rows = new ArrayList<>();

    private ProbeState() {
    }

    /**
     * The int argument is ignored; the constructor only exposes the private one so that the
     * defaults above are set.
     */
    public ProbeState(int unused) {
        this();
    }
}
