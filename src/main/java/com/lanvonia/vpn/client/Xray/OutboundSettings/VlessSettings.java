/*
 * Builds a settings object with one server that holds one user. The server carries address and
 * port, and the user carries id, flow, encryption and level 0. The list is written under the JSON
 * key vnext. The argument order is port first, then address.
 */
package com.lanvonia.vpn.client.Xray.OutboundSettings;

import com.google.gson.annotations.SerializedName;

public class VlessSettings extends OutboundSettings {

    public VlessSettings(int port, String address, String id, String encryption, String flow) {
        this.servers = new java.util.ArrayList<>();

        VlessServer server = new VlessServer();
        server.users = new java.util.ArrayList<>();
        server.address = address;
        server.port = port;

        VlessUser user = new VlessUser();
        user.level = 0;
        user.id = id;
        user.flow = flow;
        user.encryption = encryption;
        // A null encryption becomes none, but an empty string is kept as is. The flow may stay
        // null.
        if (encryption == null) {
            user.encryption = "none";
        }

        server.users.add(user);
        this.servers.add(server);
    }

    public static class VlessUser {
        public VlessUser() {

        }

        @SerializedName("id")
        public String id;

        @SerializedName("encryption")
        public String encryption;

        @SerializedName("flow")
        public String flow;

        @SerializedName("level")
        public int level;
    }

    public static class VlessServer {
        public VlessServer() {

        }

        @SerializedName("address")
        public String address;

        @SerializedName("port")
        public int port;

        @SerializedName("users")
        public java.util.ArrayList<VlessUser> users;
    }

    /**
     * The field is named servers but serializes as vnext.
     */
    @SerializedName("vnext")
    public java.util.ArrayList<VlessServer> servers;
}
