/*
 * Base transport block that subclasses extend by setting network and adding their own settings
 * object. Security, TLS and REALITY settings start as null, while sockopt is always created with
 * domainStrategy UseIP, mark 0 and a null dialerProxy.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

public class StreamSettings {
    public StreamSettings() {
    }

    public static class SockoptSettings {
        public SockoptSettings() {

        }

        @SerializedName("dialerProxy")
        public String dialerProxy;

        @SerializedName("mark")
        public int mark;

        /**
         * The JSON key is spelled TcpNoDelay with a capital T. As a Boolean, the value may be
         * null.
         */
        @SerializedName("TcpNoDelay")
        public Boolean tcpNoDelay;

        @SerializedName("domainStrategy")
        public String domainStrategy = "UseIP";
    }

    @SerializedName("network")
    public String network;

    @SerializedName("security")
    public String security;

    @SerializedName("tlsSettings")
    public TlsSettings tlsSettings;

    @SerializedName("realitySettings")
    public RealitySettings realitySettings;

    /**
     * Created eagerly, so code can set sockopt fields without a null check.
     */
    @SerializedName("sockopt")
    public SockoptSettings sockopt = new SockoptSettings();
}
