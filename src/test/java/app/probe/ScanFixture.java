/*
 * Shared fixture for the probe and config tests: five share links, one per protocol, and helpers
 * that wrap a link in a ProxyConfig. It also stores a login with a three-country catalog and runs
 * a loopback HTTP server for the connection test URL. The vmess, shadowsocks and WireGuard parts
 * are built with b64 when the class loads. State is written to preferences through AppUtils and
 * CredentialStore, so callers run under Robolectric.
 */
package app.probe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.ProxyConfig;
import app.core.AppHelpers;
import app.core.CredentialStore;
import app.model.ServerEntry;
import app.model.ServerEndpoint;
import app.storage.AppUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** A logged-in user with a stored server catalog, and a test URL served on 127.0.0.1. */
public final class ScanFixture {
    /**
     * The query sets websocket, TLS, the percent-encoded path /ws, the host and the sni; the
     * fragment is the display name.
     */
    public static final String VLESS = "vless://7f3a9c2e-1b4d-4e8f-9a6b-2c5d8e1f4a7b@de1.lanvonia.test:443"
            + "?type=ws&security=tls&path=%2Fws&host=de1.lanvonia.test&sni=de1.lanvonia.test#DE%201";
    /**
     * VMess carries all its fields as base64 JSON, with the port written as a string.
     */
    public static final String VMESS = "vmess://" + b64("{\"v\":\"2\",\"ps\":\"DE 2\",\"add\":\"de2.lanvonia.test\",\"port\":\"8443\","
            + "\"id\":\"0d6c1f2a-3b4c-4d5e-8f9a-0b1c2d3e4f5a\",\"aid\":\"0\",\"net\":\"grpc\",\"type\":\"multi\",\"path\":\"vm\",\"tls\":\"tls\"}");
    public static final String TROJAN = "trojan://s3cret@jp1.lanvonia.test:443?sni=jp1.lanvonia.test#JP%201";
    /**
     * Only method:password is base64-encoded; the host and port after the @ stay plain.
     */
    public static final String SS = "ss://" + b64("chacha20-ietf-poly1305:p4ss") + "@jp2.lanvonia.test:8388#JP%202";
    /**
     * The JSON holds the server and its port, two 32-byte keys from key, one IPv4 local address
     * and mtu 1420.
     */
    public static final String WIREGUARD = "wireguard://" + b64("{\"server\":\"nl1.lanvonia.test\",\"server_port\":51820,"
            + "\"private_key\":\"" + key(1) + "\",\"peer_public_key\":\"" + key(2) + "\",\"local_address\":[\"10.8.0.2/32\"],\"mtu\":1420}");

    /**
     * Standard Base64 with padding, taken over the UTF-8 bytes.
     */
    public static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String key(int seed) {
        byte[] bytes = new byte[32];
        // Each byte is seed*31 plus its index, truncated to a byte, so different seeds give
        // different keys.
        for (int i = 0; i < 32; i++) bytes[i] = (byte) (seed * 31 + i);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Builds catalog endpoint JSON with size set equal to the id; the link is inserted without
     * escaping, which works because none of the fixture links contains quotes or backslashes.
     */
    static String endpoint(long id, String name, String link, String core) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"link\":\"" + link + "\",\"core\":\"" + core
                + "\",\"kind\":1,\"size\":" + id + "}";
    }

    /** An endpoint of a Smart-mode country (size in use). */
    public static ProxyConfig proxy(long id, String link, long size) {
        // The country id defaults to 1, which is the country part of the smart-1 tags in the
        // config tests.
        return proxy(1, id, link, size);
    }

    /**
     * Both objects get kind 1, and the endpoint always gets core xray whatever the link, so even
     * the WireGuard link is marked xray here.
     */
    public static ProxyConfig proxy(long countryId, long id, String link, long size) {
        ServerEntry country = new ServerEntry();
        country.id = countryId;
        country.kind = 1;
        ServerEndpoint endpoint = new ServerEndpoint();
        endpoint.id = id;
        endpoint.link = link;
        endpoint.core = "xray";
        endpoint.kind = 1;
        endpoint.size = size;
        return new ProxyConfig(country, endpoint);
    }

    /** Germany (vless, vmess), Japan (trojan, shadowsocks), Netherlands (wireguard) in one group. */
    public static void logIn() {
        AppUtils.putString("username", "alice");
        CredentialStore.storePassword("pw");
        // Status 1, account 7 in group Pro, and one group holding three countries; only the
        // Netherlands endpoint uses sing-box.
        String catalog = "{\"status\":1,\"account\":{\"account_id\":7,\"group_name\":\"Pro\"},\"groups\":[{\"id\":1,\"name\":\"Pro\",\"servers\":["
                + "{\"id\":10,\"name\":\"Germany\",\"country_code\":\"de\",\"kind\":1,\"servers\":[" + endpoint(101, "DE 1", VLESS, "xray") + ","
                + endpoint(102, "DE 2", VMESS, "xray") + "]},"
                + "{\"id\":20,\"name\":\"Japan\",\"country_code\":\"jp\",\"kind\":1,\"servers\":[" + endpoint(201, "JP 1", TROJAN, "xray") + ","
                + endpoint(202, "JP 2", SS, "xray") + "]},"
                + "{\"id\":30,\"name\":\"Netherlands\",\"country_code\":\"nl\",\"kind\":1,\"servers\":[" + endpoint(301, "NL 1", WIREGUARD, "sing-box") + "]}]}]}";
        // Stored under the login-scoped data key, the same key the screens test fills.
        AppUtils.putString(AppHelpers.loginKey("data"), catalog);
    }

    /** Serves 204 on /generate_204 at 127.0.0.1 and points pref test_url at it. */
    public static HttpServer serveTestUrl() throws Exception {
        // Port 0 lets the system pick a free loopback port, and backlog 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/generate_204", exchange -> {
            // A length of -1 sends no response body, as a 204 reply requires.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The port is read back after start, so the URL points at the port actually bound.
        AppUtils.putString("test_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204");
        return server;
    }

    /** Points pref test_url at a port of 127.0.0.1 where nothing listens. */
    public static void pointTestUrlAtClosedPort() throws Exception {
        int port;
        // Binding to port 0 and then closing the socket leaves a port that was free a moment ago
        // and now has no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        AppUtils.putString("test_url", "http://127.0.0.1:" + port + "/generate_204");
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A 30 s deadline on the wall clock, with the looper idled about every 20 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so queued main-thread work has already
            // run.
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
