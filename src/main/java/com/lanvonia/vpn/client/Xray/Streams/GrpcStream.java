/*
 * Marks the stream network as grpc and nests serviceName and multiMode under grpcSettings.
 * Inherited fields such as security and tlsSettings stay for callers to set.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

public class GrpcStream extends StreamSettings {

    public GrpcStream(String serviceName, Boolean multiMode) {
        this.network = "grpc";
        GrpcSettings grpcSetting = new GrpcSettings();

        grpcSetting.serviceName = serviceName;
        grpcSetting.multiMode = multiMode;

        this.grpcSettings = grpcSetting;
    }

    public static class GrpcSettings {
        public GrpcSettings() {

        }

        @SerializedName("serviceName")
        public String serviceName;

        /**
         * Boolean, not boolean, so the value may stay null when the caller passes null.
         */
        @SerializedName("multiMode")
        public Boolean multiMode;
    }

    @SerializedName("grpcSettings")
    public GrpcSettings grpcSettings;
}
