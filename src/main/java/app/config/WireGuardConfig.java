/*
 * Gson mapping of WireGuard connection settings read from snake_case JSON keys: keys, local
 * addresses, server endpoint and MTU.
 */
package app.config;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class WireGuardConfig {
    @SerializedName("pre_shared_key")
    public String preSharedKey;
    @SerializedName("local_address")
    public ArrayList<String> localAddress;
    @SerializedName("private_key")
    public String privateKey;
    @SerializedName("peer_public_key")
    public String peerPublicKey;
    @SerializedName("server")
    public String server;
    /**
     * Boxed Integer leaves serverPort and mtu null when the JSON omits them, where a primitive int
     * would give 0.
     */
    @SerializedName("server_port")
    public Integer serverPort;
    @SerializedName("mtu")
    public Integer mtu;

}
