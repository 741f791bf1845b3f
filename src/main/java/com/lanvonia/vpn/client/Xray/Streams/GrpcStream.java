package com.lanvonia.vpn.client.Xray.Streams;

public class GrpcStream extends StreamSettings {

    /**
     * Sets network to grpc; a null multiMode stays null rather than defaulting to false.
     */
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

        @l9.b_2("serviceName")
        public String serviceName;

        @l9.b_2("multiMode")
        public Boolean multiMode;
    }

    @l9.b_2("grpcSettings")
    public GrpcSettings grpcSettings;
}
