/*
 * Gives the sort key for ProxyConfig nodes: the ping stored for the node id in the manager's
 * pingByNode map, so lower pings sort first.
 */
package com.lanvonia.vpn.client.Residential;

import app.config.ProxyConfig;
import java.util.function.ToLongFunction;

public final class LoadOrderFunction implements ToLongFunction {
    public final ResidentialManager manager;

    public LoadOrderFunction(ResidentialManager manager) {
        this.manager = manager;
    }

    @Override
    public final long applyAsLong(Object obj) {
        ProxyConfig config = (ProxyConfig) obj;
        // The map value must be a Long or null, otherwise this cast throws ClassCastException; for
        // example, -1 maps to Long.MAX_VALUE.
        Long result = (Long) manager.pingByNode.get(config.id);
        // Nodes without a usable result sort last
        return result != null && result >= 0 ? result : Long.MAX_VALUE;
    }
}
