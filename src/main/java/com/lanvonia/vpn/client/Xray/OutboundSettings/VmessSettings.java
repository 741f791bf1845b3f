package com.lanvonia.vpn.client.Xray.OutboundSettings;

public class VmessSettings extends OutboundSettings {

    /**
     * Builds one server holding one user; alterId and level are fixed at 0, and security is passed
     * through unchanged, null included.
     */
    public VmessSettings(String address, int port, String id, String security) {
        this.servers = new java.util.ArrayList<>();

        VmessServer server = new VmessServer();
        server.users = new java.util.ArrayList<>();
        server.address = address;
        server.port = port;

        VmessUser user = new VmessUser();
        user.alterId = 0;
        user.level = 0;
        user.security = security;
        user.id = id;

        server.users.add(user);
        this.servers.add(server);
    }

    public static class VmessUser {
        public VmessUser() {

        }

        @l9.b_2("id")
        public String id;

        @l9.b_2("alterId")
        public int alterId;

        @l9.b_2("security")
        public String security;

        @l9.b_2("level")
        public int level;
    }

    public static class VmessServer {
        public VmessServer() {

        }

        @l9.b_2("address")
        public String address;

        @l9.b_2("port")
        public int port;

        @l9.b_2("users")
        public java.util.ArrayList<VmessUser> users;
    }

    @l9.b_2("vnext")
    public java.util.ArrayList<VmessServer> servers;
}
