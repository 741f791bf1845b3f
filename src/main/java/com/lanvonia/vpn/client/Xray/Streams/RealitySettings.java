/*
 * Plain Gson holder with no defaults. Every field is an object type that stays null until a caller
 * assigns it after the no-argument constructor.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

public class RealitySettings {

    public RealitySettings() {

    }

    @SerializedName("show")
    public Boolean show;

    @SerializedName("fingerprint")
    public String fingerprint;

    @SerializedName("serverName")
    public String serverName;

    @SerializedName("password")
    public String password;

    @SerializedName("shortId")
    public String shortId;

    @SerializedName("spiderX")
    public String spiderX;

    @SerializedName("mldsa65Verify")
    public String mldsa65Verify;
}
