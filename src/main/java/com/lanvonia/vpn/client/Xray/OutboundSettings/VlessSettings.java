package com.lanvonia.vpn.client.Xray.OutboundSettings;

public class VlessSettings extends OutboundSettings {

    /**
     * Builds one server holding one user at level 0; address, port, id and flow are stored
     * unchanged.
     */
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
        // Only a null encryption becomes "none"; any other value, an empty string included, is
        // kept as given.
        if (encryption == null) {
            user.encryption = "none";
        }

        server.users.add(user);
        this.servers.add(server);
    }

    public static class VlessUser {
        public VlessUser() {

        }

        @l9.b_2("id")
        public String id;

        @l9.b_2("encryption")
        public String encryption;

        @l9.b_2("flow")
        public String flow;

        @l9.b_2("level")
        public int level;
    }

    public static class VlessServer {
        public VlessServer() {

        }

        @l9.b_2("address")
        public String address;

        @l9.b_2("port")
        public int port;

        @l9.b_2("users")
        public java.util.ArrayList<VlessUser> users;
    }

    @l9.b_2("vnext")
    public java.util.ArrayList<VlessServer> servers;
}
