package app.config;

import java.util.ArrayList;

import json.JsonField;

public class WireGuardConfig {
    @JsonField("pre_shared_key")
    public String preSharedKey;
    @JsonField("local_address")
    public ArrayList<String> localAddress;
    @JsonField("private_key")
    public String privateKey;
    @JsonField("peer_public_key")
    public String peerPublicKey;
    @JsonField("server")
    public String server;
    /**
     * Boxed Integers, so an absent port or MTU stays null rather than becoming zero.
     */
    @JsonField("server_port")
    public Integer serverPort;
    @JsonField("mtu")
    public Integer mtu;

}
