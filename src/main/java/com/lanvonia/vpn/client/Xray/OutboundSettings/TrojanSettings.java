package com.lanvonia.vpn.client.Xray.OutboundSettings;

public class TrojanSettings extends OutboundSettings {

    /**
     * Builds a one-server list at level 0; email is the password plus a fixed suffix, and a null
     * password gives a "null" prefix.
     */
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

        @l9.b_2("address")
        public String address;

        @l9.b_2("port")
        public int port;

        @l9.b_2("password")
        public String password;

        @l9.b_2("email")
        public String email;

        @l9.b_2("level")
        public int level;
    }

    @l9.b_2("servers")
    public java.util.ArrayList<TrojanServer> servers;
}
