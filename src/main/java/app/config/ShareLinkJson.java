/*
 * Gson mapping for the JSON body of a share link. Short JSON keys such as ps, add and aid are
 * mapped to descriptive field names, and almost every value is kept as a String.
 */
package app.config;

import com.google.gson.annotations.SerializedName;

public class ShareLinkJson {
    @SerializedName("v")
    public String version;

    @SerializedName("ps")
    public String remarks;

    @SerializedName("add")
    public String address;

    @SerializedName("port")
    public String port;

    @SerializedName("id")
    public String uuid;

    @SerializedName("aid")
    public String alterId;

    @SerializedName("net")
    public String network;

    @SerializedName("type")
    public String headerType;

    @SerializedName("host")
    public String host;

    @SerializedName("path")
    public String path;

    @SerializedName("tls")
    public String tls;

    @SerializedName("sni")
    public String sni;

    @SerializedName("fragment")
    public String fragment;

    @SerializedName("extra")
    public String extra;

    /**
     * Padding bytes can arrive under two keys, which fill separate fields; nothing here merges
     * them.
     */
    @SerializedName("x_padding_bytes")
    public String xPaddingBytesAlt;

    @SerializedName("xPaddingBytes")
    public String xPaddingBytes;

    @SerializedName("pcs")
    public String pcs;

    @SerializedName("pcn")
    public String pcn;

    @SerializedName("scy")
    public String security;

    @SerializedName("alpn")
    public String alpn;

    @SerializedName("mux")
    public String mux;

    @SerializedName("fp")
    public String fingerprint;

    @SerializedName("xPaddingPlacement")
    public String xPaddingPlacement;

    /**
     * Primitive boolean, so a missing key leaves false rather than null.
     */
    @SerializedName("xPaddingObfsMode")
    public boolean xPaddingObfsMode;

    /**
     * Kept as a String like the other sizes, so any numeric parsing is left to the reader of this
     * object.
     */
    @SerializedName("scMaxEachPostBytes")
    public String scMaxEachPostBytes;
}
