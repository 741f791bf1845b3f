package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TcpStream extends StreamSettings {
    /**
     * TcpSettings creates its own TcpHeader, so tcpSettings.header is never null after this
     * constructor.
     */
    public TcpStream() {
        this.network = "tcp";
        this.tcpSettings = new TcpSettings();
    }

    public TcpStream(String path, String host) {
        this.network = "tcp";
        TcpSettings tcpSetting = new TcpSettings();
        TcpHeader tcpHeader = new TcpHeader();
        tcpHeader.type = "http";
        TcpRequest tcpRequest = new TcpRequest();
        tcpRequest.version = "1.1";
        tcpRequest.method = "GET";

        tcpRequest.path = new ArrayList<>();
        tcpRequest.acceptEncoding = new ArrayList<>();
        tcpRequest.connection = new ArrayList<>();
        tcpRequest.pragma = "no-cache";
        tcpRequest.headers = new HashMap<>();

        tcpRequest.acceptEncoding.add("gzip");
        tcpRequest.acceptEncoding.add("deflate");

        tcpRequest.connection.add("keep-alive");

        // The path is added as the single list entry even when it is null.
        tcpRequest.path.add(path);
        // Each header maps a name to a list of values, so a single host becomes a one-element
        // list.
        tcpRequest.headers.put("Host", new ArrayList<>(Collections.singletonList(host)));
        // This User-Agent is a constant, and every http-type TCP stream sends the same string.
        tcpRequest.headers.put("User-Agent", new ArrayList<>(Collections.singletonList("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36")));
        tcpHeader.request = tcpRequest;
        tcpSetting.header = tcpHeader;

        this.tcpSettings = tcpSetting;
    }

    public static class TcpSettings {
        public TcpSettings() {

        }

        @SerializedName("header")
        public TcpHeader header = new TcpHeader();
    }

    public static class TcpRequest {
        public TcpRequest() {

        }

        @SerializedName("version")
        public String version;

        @SerializedName("method")
        public String method;

        @SerializedName("path")
        public ArrayList<String> path;

        @SerializedName("Accept-Encoding")
        public ArrayList<String> acceptEncoding;

        @SerializedName("Connection")
        public ArrayList<String> connection;

        @SerializedName("Pragma")
        public String pragma;


        @SerializedName("headers")
        public HashMap<String, ArrayList<String>> headers;
    }

    public static class TcpHeader {
        public TcpHeader() {

        }

        /**
         * Defaults to none, so a TcpHeader left as built carries no request.
         */
        @SerializedName("type")
        public String type = "none";

        @SerializedName("request")
        public TcpRequest request;

    }

    @SerializedName("tcpSettings")
    public TcpSettings tcpSettings;

}
