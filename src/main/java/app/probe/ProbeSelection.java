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

    public final String testUrl;

    public final String username;

    public final String loginData;

    public final long generation;

    public final long groupId;


    /**
     * Callers cannot change the lists through this object.
     */
    public ProbeSelection(ArrayList<ProxyConfig> servers, ArrayList<Long> countries, String cacheKey, String testUrl, String username, String loginData, long generation, long groupId)
    {
        this.servers = Collections.unmodifiableList(servers);
        this.countries = Collections.unmodifiableList(countries);
        this.cacheKey = cacheKey;
        this.testUrl = testUrl;
        this.username = username;
        this.loginData = loginData;
        this.generation = generation;
        this.groupId = groupId;
    }

    /**
     * Checks whether the probe request still matches the current request inputs.
     */
    public final boolean matchesCurrent()
    {
        // True only while all five values still equal the current AppHelpers state. Objects.equals
        // treats two nulls as equal.
        return this.generation == AppHelpers.sessionGeneration
                && this.groupId == AppHelpers.getLastGroupId()
                && Objects.equals(this.username, AppHelpers.getUsername())
                && Objects.equals(this.loginData, AppHelpers.getLoginData())
                && Objects.equals(this.testUrl, AppHelpers.getTestUrl());
    }

    /**
     * Checks whether another selection has the same generation, group id and username.
     */
    public final boolean sameKeyAs(ProbeSelection other)
    {
        // A null other gives false. testUrl and loginData are not compared, so selections differing
        // only in those still share a key.
        return other != null && this.generation == other.generation && this.groupId == other.groupId && Objects.equals(this.username, other.username);
    }
}
