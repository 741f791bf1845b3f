package app.probe;

import app.config.ProxyConfig;
import app.core.AppHelpers;
import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public final class ProbeSelection {
    public final List<ProxyConfig> servers;

    public final List<Long> countries;

    public final String cacheKey;

    public final String userId;

    public final String networkId;

    public final String deviceId;

    public final long sessionStart;

    public final long sessionEnd;


    /**
     * Callers cannot change the lists through this object.
     */
    public ProbeSelection(ArrayList<ProxyConfig> servers, ArrayList<Long> countries, String cacheKey, String userId, String networkId, String deviceId, long sessionStart, long sessionEnd)
    {
        this.servers = Collections.unmodifiableList(servers);
        this.countries = Collections.unmodifiableList(countries);
        this.cacheKey = cacheKey;
        this.userId = userId;
        this.networkId = networkId;
        this.deviceId = deviceId;
        this.sessionStart = sessionStart;
        this.sessionEnd = sessionEnd;
    }

    /**
     * Checks whether the probe request still matches the current request inputs.
     */
    public final boolean matchesCurrent()
    {
        // True only while all five values still equal the current AppHelpers state. Objects.equals
        // treats two nulls as equal.
        return this.sessionStart == AppHelpers.sessionGeneration
                && this.sessionEnd == AppHelpers.getLastGroupId()
                && Objects.equals(this.networkId, AppHelpers.getUsername())
                && Objects.equals(this.deviceId, AppHelpers.getLoginData())
                && Objects.equals(this.userId, AppHelpers.getTestUrl());
    }

    /**
     * Checks whether another selection has the same session values and network id.
     */
    public final boolean sameKeyAs(ProbeSelection other)
    {
        // A null other gives false. userId and deviceId are not compared, so selections differing
        // only in those still share a key.
        return other != null && this.sessionStart == other.sessionStart && this.sessionEnd == other.sessionEnd && Objects.equals(this.networkId, other.networkId);
    }
}
