package app.config;

import json.JsonField;

/**
 * The annotation values are the JSON keys; rename only the Java fields, or existing links stop
 * mapping.
 */
public class ShareLinkJson {
    @JsonField("v")
    public String version;

    @JsonField("ps")
    public String remarks;

    @JsonField("add")
    public String address;

    @JsonField("port")
    public String port;

    @JsonField("id")
    public String uuid;

    @JsonField("aid")
    public String alterId;

    @JsonField("net")
    public String network;

    @JsonField("type")
    public String headerType;

    @JsonField("host")
    public String host;

    @JsonField("path")
    public String path;

    @JsonField("tls")
    public String tls;

    @JsonField("sni")
    public String sni;

    @JsonField("fragment")
    public String fragment;

    @JsonField("extra")
    public String extra;

    /**
     * Padding bytes can arrive under either key, so both fields are kept.
     */
    @JsonField("x_padding_bytes")
    public String xPaddingBytesAlt;

    @JsonField("xPaddingBytes")
    public String xPaddingBytes;

    @JsonField("pcs")
    public String pcs;

    @JsonField("pcn")
    public String pcn;

    @JsonField("scy")
    public String security;

    @JsonField("alpn")
    public String alpn;

    @JsonField("mux")
    public String mux;

    @JsonField("fp")
    public String fingerprint;

    @JsonField("xPaddingPlacement")
    public String xPaddingPlacement;

    /**
     * A primitive, unlike the other fields, so it defaults to false rather than null.
     */
    @JsonField("xPaddingObfsMode")
    public boolean xPaddingObfsMode;

    @JsonField("scMaxEachPostBytes")
    public String scMaxEachPostBytes;
}
