package com.lanvonia.vpn.client.Xray.OutboundSettings;

public class ShadowsocksSettings extends OutboundSettings {

    /**
     * Builds a one-server list at level 0. password must not be null because concat throws on it;
     * email is the password plus a fixed suffix.
     */
    public ShadowsocksSettings(String address, int port, String method, String password, Boolean uot, int version) {
        this.servers = new java.util.ArrayList<>();

        ShadowsocksServer server = new ShadowsocksServer();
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

        @l9.b_2("address")
        public String address;

        @l9.b_2("port")
        public int port;

        @l9.b_2("method")
        public String method;

        @l9.b_2("password")
        public String password;

        @l9.b_2("email")
        public String email;

        @l9.b_2("level")
        public int level;

        @l9.b_2("uot")
        public Boolean uot;

        @l9.b_2("UoTVersion")
        public int uotVersion;
    }

    @l9.b_2("servers")
    public java.util.ArrayList<ShadowsocksServer> servers;
}
