/*
 * Holds one VpnSessionManager, created when this class is initialized and exposed as a static
 * constant.
 */
package com.lanvonia.vpn.client.Api;

public abstract class ApiHolder {
    public static final VpnSessionManager instance = new VpnSessionManager();
}
