/*
 * Builds a settings object with one server that holds one user, written under vnext. The alterId
 * and level are fixed at 0, and security is passed through without a default. The argument order
 * is address first, then port.
 */
package com.lanvonia.vpn.client.Xray.OutboundSettings;

import com.google.gson.annotations.SerializedName;

public class VmessSettings extends OutboundSettings {

    public VmessSettings(String address, int port, String id, String security) {
        this.servers = new java.util.ArrayList<>();

        VmessServer server = new VmessServer();
        server.users = new java.util.ArrayList<>();
        server.address = address;
        server.port = port;

        VmessUser user = new VmessUser();
        user.alterId = 0;
        user.level = 0;
        // Unlike the VLESS constructor, a null security is left null and no fallback value is
        // substituted.
        user.security = security;
        user.id = id;

        server.users.add(user);
        this.servers.add(server);
    }

    public static class VmessUser {
        public VmessUser() {

        }

        @SerializedName("id")
        public String id;

        @SerializedName("alterId")
        public int alterId;

        @SerializedName("security")
        public String security;

        @SerializedName("level")
        public int level;
    }

    public static class VmessServer {
        public VmessServer() {

        }

        @SerializedName("address")
        public String address;

        @SerializedName("port")
        public int port;

        @SerializedName("users")
        public java.util.ArrayList<VmessUser> users;
    }

    /**
     * The field is named servers but serializes as vnext.
     */
    @SerializedName("vnext")
    public java.util.ArrayList<VmessServer> servers;
}
