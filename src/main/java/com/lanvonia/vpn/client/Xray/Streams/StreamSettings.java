package com.lanvonia.vpn.client.Xray.Streams;

public class StreamSettings {
    public StreamSettings() {
    }

    public static class SockoptSettings {
        public SockoptSettings() {

        }

        @l9.b_2("dialerProxy")
        public String dialerProxy;

        @l9.b_2("mark")
        public int mark;

        @l9.b_2("TcpNoDelay")
        public Boolean tcpNoDelay;

        @l9.b_2("domainStrategy")
        public String domainStrategy = "UseIP";
    }

    @l9.b_2("network")
    public String network;

    @l9.b_2("security")
    public String security;

    @l9.b_2("tlsSettings")
    public TlsSettings tlsSettings;

    @l9.b_2("realitySettings")
    public RealitySettings realitySettings;

    /**
     * sockopt is always non-null from construction, with domainStrategy UseIP, mark 0 and
     * tcpNoDelay null.
     */
    @l9.b_2("sockopt")
    public SockoptSettings sockopt = new SockoptSettings();
}
