/*
 * Builds a settings object with exactly one server, filling address, port, password, a fixed level
 * of 0, and an email derived from the password. The argument order is port first, then address,
 * which is the reverse of the Shadowsocks constructor.
 */
package com.lanvonia.vpn.client.Xray.OutboundSettings;

import com.google.gson.annotations.SerializedName;

public class TrojanSettings extends OutboundSettings {

    public TrojanSettings(int port, String address, String password) {
        this.servers = new java.util.ArrayList<>();

        TrojanServer server = new TrojanServer();
        server.level = 0;
        server.address = address;
        server.port = port;
        server.password = password;
        server.email = password + "@vpnclient.example";

        this.servers.add(server);
    }

    public static class TrojanServer {
        public TrojanServer() {

        }

        @SerializedName("address")
        public String address;

        @SerializedName("port")
        public int port;

        @SerializedName("password")
        public String password;

        @SerializedName("email")
        public String email;

        @SerializedName("level")
        public int level;
    }

    @SerializedName("servers")
    public java.util.ArrayList<TrojanServer> servers;
}
