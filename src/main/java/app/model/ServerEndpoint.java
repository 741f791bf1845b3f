/*
 * Describes one proxy endpoint as Gson reads it, with helpers that give the id as text and the
 * name with percent escapes decoded.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.net.URLDecoder;

/**
 * One endpoint of a country: a proxy share link and the core that runs it.
 */
public final class ServerEndpoint {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("link")
    public String link;
    /** "xray" or another core name. */
    @SerializedName("core")
    public String core;
    /** 1 allows an unverified TLS certificate. */
    @SerializedName("allow_insecure")
    public int allowInsecure;
    @SerializedName("size")
    public long size;
    /** 1 when size is used (Smart mode). */
    @SerializedName("kind")
    public Integer kind;

    /**
     * String.valueOf on the long gives its decimal text, for example 42 gives "42".
     */
    public final String getId() {
        return String.valueOf(id);
    }

    /** The name with URL escapes decoded, as the speed test tags it. */
    public final String displayName() {
        try {
            // URLDecoder also turns '+' into a space, so "New+York%20A" gives "New York A"; a null
            // name stays null.
            return name == null ? null : URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            // A malformed escape such as a lone '%' makes decode throw, so the raw name is
            // returned instead.
            return name;
        }
    }
}
