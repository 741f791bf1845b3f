/*
 * Native calls to start, stop, query and read statistics from the tunnel library, which is loaded
 * when the class initializes.
 */
package com.lanvonia.vpn.client.Vpn;

public class TProxyService {
    public static native boolean TProxyStartService(String configPath, int fd);
    public static native boolean TProxyStopService();
    public static native boolean TProxyIsRunning();
    public static native long[] TProxyGetStats();
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }
}
