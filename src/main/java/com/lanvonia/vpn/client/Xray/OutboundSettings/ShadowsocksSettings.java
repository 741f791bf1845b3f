/*
 * Builds a settings object that always holds exactly one server. The constructor copies its
 * arguments into a ShadowsocksServer, derives an email, and adds the server to servers. Note the
 * argument order is address first, then port.
 */
package com.lanvonia.vpn.client.Xray.OutboundSettings;

import com.google.gson.annotations.SerializedName;

public class ShadowsocksSettings extends OutboundSettings {

    public ShadowsocksSettings(String address, int port, String method, String password, Boolean uot, int version) {
        this.servers = new java.util.ArrayList<>();

        ShadowsocksServer server = new ShadowsocksServer();
        // The level is always fixed at 0, whatever the caller passes.
        server.level = 0;
        server.address = address;
        server.port = port;
        server.method = method;
        server.password = password;
        server.uot = uot;
        server.uotVersion = version;
        server.email = password.concat("@vpnclient.example");

        this.servers.add(server);
    }

    public static class ShadowsocksServer {
        public ShadowsocksServer() {

        }

        @SerializedName("address")
        public String address;

        @SerializedName("port")
        public int port;

        @SerializedName("method")
        public String method;

        @SerializedName("password")
        public String password;

        @SerializedName("email")
        public String email;

        @SerializedName("level")
        public int level;

        @SerializedName("uot")
        public Boolean uot;

        /**
         * The JSON key is spelled UoTVersion, which differs from the field name. The value is
         * stored even when uot is false or null.
         */
        @SerializedName("UoTVersion")
        public int uotVersion;
    }

    @SerializedName("servers")
    public java.util.ArrayList<ShadowsocksServer> servers;
}
