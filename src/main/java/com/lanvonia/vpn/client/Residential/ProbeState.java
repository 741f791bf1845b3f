package com.lanvonia.vpn.client.Residential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProbeState {
    @l9.b_2("scope")
    String scope;
    @l9.b_2("version")
    int version = 1;
    @l9.b_2("countries")
    Map<String, Map<String, Long>> countries = new HashMap<>();
    @l9.b_2("rows")
    List<AsnRow> rows = new ArrayList<>();

    private ProbeState() {
    }

    /**
     * The argument is ignored. It only gives a public way to make an empty state at version 1.
     */
    public ProbeState(int unused) {
        this();
    }
}
