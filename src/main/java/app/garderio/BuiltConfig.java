/*
 * An immutable result of a config build. ProbeConfigBuilder returns a count of 0 with null json
 * when the server gave no outbound, and 1 with the JSON otherwise.
 */
package app.garderio;

import app.config.ProxyConfig;

/**
 * A core config as built: how many servers became outbounds, the first of them, and the JSON.
 */
public final class BuiltConfig {
    public final int serverCount;
    public final ProxyConfig firstServer;
    public final String json;

    public BuiltConfig(int serverCount, ProxyConfig firstServer, String json) {
        this.serverCount = serverCount;
        this.firstServer = firstServer;
        this.json = json;
    }
}
