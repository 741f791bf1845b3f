/*
 * Stand-in for tun2socks (libhev-socks5-tunnel, the native library behind Vpn/TProxyService),
 * which can't be had here: a Robolectric shadow of TProxyService (registered in
 * src/test/resources/robolectric.properties). TProxyStartService reads the YAML config it is
 * given and runs only if the tunnel descriptor is valid and the SOCKS5 server the config names
 * accepts a connection; it reads no packets. TProxyGetStats gives zeros.
 */
package stubs;

import com.lanvonia.vpn.client.Vpn.TProxyService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * TProxyStartService sets the static socks and running that TProxyIsRunning and TProxyStopService
 * read; being static, they outlive one test's app until reset clears them.
 */
@Implements(TProxyService.class)
public class Tun2Socks {
    public static volatile boolean running;
    /** The SOCKS5 server of the running tunnel, "address:port". */
    public static volatile String socks;

    /** Stopped, as at a new start of the app. */
    public static void reset() {
        running = false;
        socks = null;
    }

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean TProxyStartService(String configPath, int fd) {
        try {
            String config = new String(Files.readAllBytes(Paths.get(configPath)), "UTF-8");
            Matcher section = Pattern.compile("(?m)^socks5:\\s*\\n((?:[ \\t]+\\S.*(?:\\n|$))*)").matcher(config);
            if (fd < 0 || !section.find()) return false;
            String address = value(section.group(1), "address");
            int port = Integer.parseInt(value(section.group(1), "port"));
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 2000);
            }
            socks = address + ":" + port;
            running = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean TProxyStopService() {
        boolean was = running;
        running = false;
        return was;
    }

    @Implementation
    protected static boolean TProxyIsRunning() {
        return running;
    }

    /** Packets and bytes sent, packets and bytes received. */
    @Implementation
    protected static long[] TProxyGetStats() {
        return new long[4];
    }

    static String value(String section, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + ":\\s*['\"]?([^'\"\\s]+)").matcher(section);
        if (!m.find()) throw new IllegalArgumentException("no " + key);
        return m.group(1);
    }
}
