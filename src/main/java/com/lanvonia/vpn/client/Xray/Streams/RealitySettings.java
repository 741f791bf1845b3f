package com.lanvonia.vpn.client.Xray.Streams;

/**
 * Every field is a reference type with no default, so each stays null until assigned.
 */
public class RealitySettings {

    public RealitySettings() {

    }

    @l9.b_2("show")
    public Boolean show;

    @l9.b_2("fingerprint")
    public String fingerprint;

    @l9.b_2("serverName")
    public String serverName;

    @l9.b_2("password")
    public String password;

    @l9.b_2("shortId")
    public String shortId;

    @l9.b_2("spiderX")
    public String spiderX;

    @l9.b_2("mldsa65Verify")
    public String mldsa65Verify;
}
