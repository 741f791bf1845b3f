/*
 * Stand-in for libexclavecore.V2RayInstance, the Garderio (Xray) VPN core, a native library that
 * can't be had here. It has only the members CoreController and CoreHandle call. loadConfig reads
 * the Xray JSON config; start opens each "socks", "http" or "mixed" inbound it names, on 127.0.0.1
 * whatever address the config gives, and a socks inbound also answers HTTP proxy clients, as
 * Xray's does. Each connection is relayed straight to the destination it asks for: no VPN
 * protocol, no routing, and no outbounds but one: when the first outbound (Xray's default one) is
 * "socks", as the share proxy's is, its SOCKS5 server is asked for the destination instead.
 * Destinations are limited to this machine (loopback addresses and "localhost"); anything else is
 * refused without a name lookup. It keeps the config it loaded and, in `requests`, each
 * destination asked of an inbound ("2080>host:443").
 */
package libexclavecore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * loadConfig must run before start: it fills ports, which start binds, and via, which connect
 * reads for every relayed connection. Each accepted client gets a daemon thread that tells SOCKS5
 * from HTTP by the first byte (5 against any other byte above 0), opens the upstream and then
 * relays, copying one way on a second thread. Every open socket is kept in sockets so close can
 * shut it. closed stays set for good, so an instance serves one start and a second start throws.
 */
public final class V2RayInstance {
    /** Read by CoreController only to load this class before its reflective lookups. */
    public static int l;
    /** Destinations asked of the inbounds of every instance, as "inbound port>host:port". */
    public static final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    public volatile String config;

    private final List<Integer> ports = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private volatile boolean closed;
    private volatile boolean internetAvailable = true;
    /** The SOCKS5 server all traffic goes through ("host:port"), or null to relay directly. */
    private volatile String via;

    /** Throws on a config that is not a JSON object or an inbound without a valid port. */
    public synchronized void loadConfig(String config) {
        JsonObject root = JsonParser.parseString(config).getAsJsonObject();
        this.config = config;
        ports.clear();
        via = null;
        JsonArray outbounds = root.has("outbounds") ? root.getAsJsonArray("outbounds") : new JsonArray();
        if (outbounds.size() > 0 && "socks".equals(outbounds.get(0).getAsJsonObject().get("protocol").getAsString())) {
            JsonObject server = outbounds.get(0).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("servers").get(0).getAsJsonObject();
            via = server.get("address").getAsString() + ":" + server.get("port").getAsInt();
        }
        if (!root.has("inbounds")) return;
        for (JsonElement element : root.getAsJsonArray("inbounds")) {
            JsonObject inbound = element.getAsJsonObject();
            String protocol = inbound.has("protocol") ? inbound.get("protocol").getAsString() : "";
            if (!protocol.equals("socks") && !protocol.equals("http") && !protocol.equals("mixed")) continue;
            int port = inbound.get("port").getAsInt();
            if (port < 1 || port > 65535) throw new IllegalArgumentException("invalid inbound port " + port);
            ports.add(port);
        }
    }

    /** Opens the inbounds; if any cannot be bound, none stays open and this throws. */
    public synchronized void start() throws IOException {
        if (closed || running) throw new IllegalStateException(closed ? "instance closed" : "already started");
        try {
            for (int port : ports) {
                ServerSocket listener = new ServerSocket();
                listener.setReuseAddress(true);
                listeners.add(listener);
                listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        running = true;
        for (ServerSocket listener : listeners) {
            // Accepts wake up now and then, so a closed listener's thread ends and frees its port.
            listener.setSoTimeout(100);
            acceptors.add(spawn(() -> acceptLoop(listener), "core-inbound-" + listener.getLocalPort()));
        }
    }

    public synchronized void close() {
        closed = true;
        running = false;
        for (ServerSocket listener : listeners) closeQuietly(listener);
        listeners.clear();
        for (Socket socket : sockets) closeQuietly(socket);
        sockets.clear();
        // A listener's port is free only once its blocked accept has returned.
        for (Thread acceptor : acceptors) {
            try {
                if (acceptor != Thread.currentThread()) acceptor.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
    }

    /** The main path is the direct relay, which works while the inbounds are open. */
    public boolean confirmMainPath(long requestId) {
        return running && !closed;
    }

    /** A direct relay has no server pool to recover, so there is nothing to do. */
    public void requestMainRecovery() {
    }

    public void setInternetAvailable(boolean available, long mainSocketFd) {
        internetAvailable = available;
    }

    private void acceptLoop(ServerSocket listener) {
        while (!closed) {
            try {
                Socket client = listener.accept();
                sockets.add(client);
                spawn(() -> serve(client), "core-connection");
            } catch (java.net.SocketTimeoutException e) {
                // Checks closed again.
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            int first = in.read();
            // Only SOCKS5 is told apart here: a SOCKS4 or 4a request (first byte 4) is read as an
            // HTTP request head, while Xray's socks inbound also speaks SOCKS4 and 4a.
            if (first == 5) {
                upstream = socks5(client.getLocalPort(), in, out);
            } else if (first > 0) {
                upstream = http(client.getLocalPort(), first, in, out);
            }
            if (upstream != null) relay(client, upstream);
        } catch (IOException ignored) {
        } finally {
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    /** SOCKS5 without authentication, CONNECT only. */
    private Socket socks5(int inbound, InputStream in, OutputStream out) throws IOException {
        int methods = readByte(in);
        for (int i = 0; i < methods; i++) readByte(in);
        // Answers "no authentication" whatever methods the client offered and whatever accounts
        // the inbound's settings list, where Xray's socks inbound with password auth insists on a
        // username and password.
        out.write(new byte[]{5, 0});
        if (readByte(in) != 5) return null;
        int command = readByte(in);
        readByte(in);
        int type = readByte(in);
        String host;
        if (type == 1) {
            host = InetAddress.getByAddress(readBytes(in, 4)).getHostAddress();
        } else if (type == 4) {
            host = InetAddress.getByAddress(readBytes(in, 16)).getHostAddress();
        } else if (type == 3) {
            host = new String(readBytes(in, readByte(in)), StandardCharsets.US_ASCII);
        } else {
            return null;
        }
        int port = (readByte(in) << 8) | readByte(in);
        requests.add(inbound + ">" + host + ":" + port);
        // Only CONNECT (1) is served; UDP ASSOCIATE and BIND get reply 7, command not supported,
        // even where Xray's socks inbound with udp enabled would relay UDP.
        if (command != 1) {
            out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return null;
        }
        InetAddress target = localAddress(host);
        if (target == null) {
            out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
            return null;
        }
        Socket upstream = connect(host, target, port);
        out.write(new byte[]{5, upstream == null ? (byte) 5 : 0, 0, 1, 0, 0, 0, 0, 0, 0});
        return upstream;
    }

    /** An HTTP proxy request: CONNECT, or a plain request with an absolute URL. */
    private Socket http(int inbound, int first, InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(first);
        while (head.size() < 65536) {
            head.write(readByte(in));
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') break;
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] request = lines[0].split(" ");
        if (request.length != 3) return null;
        String host;
        int port;
        String path = null;
        if (request[0].equalsIgnoreCase("CONNECT")) {
            int colon = request[1].lastIndexOf(':');
            if (colon < 0) return null;
            host = request[1].substring(0, colon).replace("[", "").replace("]", "");
            port = Integer.parseInt(request[1].substring(colon + 1));
        } else {
            URI uri = URI.create(request[1]);
            if (uri.getHost() == null) return null;
            host = uri.getHost().replace("[", "").replace("]", "");
            port = uri.getPort() > 0 ? uri.getPort() : 80;
            path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        requests.add(inbound + ">" + host + ":" + port);
        InetAddress target = localAddress(host);
        Socket upstream = target == null ? null : connect(host, target, port);
        if (upstream == null) {
            String status = target == null ? "403 Forbidden" : "502 Bad Gateway";
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return null;
        }
        if (path == null) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return upstream;
        }
        // One request per connection: the proxy headers are dropped and the origin closes after it.
        StringBuilder forward = new StringBuilder(request[0] + " " + path + " " + request[2] + "\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].contains(":") ? lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase() : "";
            if (!lines[i].isEmpty() && !name.startsWith("proxy-") && !name.equals("connection")) forward.append(lines[i]).append("\r\n");
        }
        forward.append("Connection: close\r\n\r\n");
        upstream.getOutputStream().write(forward.toString().getBytes(StandardCharsets.ISO_8859_1));
        return upstream;
    }

    /** A loopback literal or "localhost" gives its address; any other host gives null. */
    private static InetAddress localAddress(String host) throws IOException {
        if (host.equalsIgnoreCase("localhost")) return InetAddress.getLoopbackAddress();
        if (!host.matches("[0-9.]+") && !host.contains(":")) return null;
        InetAddress address = InetAddress.getByName(host);
        return address.isLoopbackAddress() ? address : null;
    }

    /** Connects to host (at target) directly, or through the SOCKS5 server via. */
    private Socket connect(String host, InetAddress target, int port) {
        Socket upstream = new Socket();
        sockets.add(upstream);
        String through = via;
        try {
            if (through == null) {
                upstream.connect(new InetSocketAddress(target, port), 5000);
                return upstream;
            }
            InetAddress server = localAddress(through.substring(0, through.lastIndexOf(':')));
            if (server == null) throw new IOException("not this machine: " + through);
            upstream.connect(new InetSocketAddress(server, Integer.parseInt(through.substring(through.lastIndexOf(':') + 1))), 5000);
            InputStream in = upstream.getInputStream();
            OutputStream out = upstream.getOutputStream();
            out.write(new byte[]{5, 1, 0});
            readBytes(in, 2);
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream ask = new ByteArrayOutputStream();
            ask.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            ask.write(name);
            ask.write(new byte[]{(byte) (port >> 8), (byte) port});
            out.write(ask.toByteArray());
            byte[] answer = readBytes(in, 4);
            readBytes(in, (answer[3] == 1 ? 4 : answer[3] == 4 ? 16 : readByte(in)) + 2);
            if (answer[1] == 0) return upstream;
            throw new IOException("refused by " + through);
        } catch (IOException e) {
            closeQuietly(upstream);
            return null;
        }
    }

    /** Copies both ways until either side ends. */
    private void relay(Socket client, Socket upstream) throws IOException {
        spawn(() -> {
            copy(client, upstream);
        }, "core-relay");
        copy(upstream, client);
    }

    private void copy(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("connection closed");
        return b;
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) readByte(in);
        return bytes;
    }

    private Thread spawn(Runnable job, String name) {
        Thread thread = new Thread(job, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void closeQuietly(java.io.Closeable closeable) {
        if (closeable instanceof Socket) sockets.remove(closeable);
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
