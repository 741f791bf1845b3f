/*
 * Stand-in for speedtest.Speedtest of the native VPN core library, which can't be had here.
 * testUrl times one real HTTP(S) GET of the test URL through the local SOCKS5 inbound of a
 * running core (the host name goes to the proxy; nothing is looked up here) and returns the
 * milliseconds until the status line arrived. No answer in time, a refused connection or a
 * status other than 2xx throws, so the probe counts as failed.
 */
package speedtest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * The probe does the SOCKS5 greeting and a CONNECT by host name itself, wraps the tunnel in TLS
 * for https, and sends one GET. Timing starts before the proxy connect, so proxy setup counts, and
 * a fast answer still reports at least 1 ms.
 */
public final class Speedtest {

    /**
     * proxy is "host:port" of the SOCKS5 inbound. mode 2 asks the real core for a single
     * handshake (xhttp); one request is all this stand-in ever makes, so it changes nothing.
     */
    public static long testUrl(String proxy, String url, int timeoutMs, long mode) throws IOException {
        URI uri = URI.create(url);
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        if (host == null || timeoutMs <= 0) throw new IOException("unusable test: " + url);
        int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        int colon = proxy.lastIndexOf(':');
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1))), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(new byte[]{5, 1, 0});
            if (in.read() != 5 || in.read() != 0) throw new IOException("SOCKS5 greeting refused");
            byte[] name = host.replace("[", "").replace("]", "").getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            connect.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            connect.write(name);
            connect.write(new byte[]{(byte) (port >> 8), (byte) port});
            out.write(connect.toByteArray());
            byte[] reply = new byte[10];
            for (int i = 0; i < reply.length; i++) {
                int b = in.read();
                if (b < 0) throw new IOException("SOCKS5 connection closed");
                reply[i] = (byte) b;
            }
            if (reply[1] != 0) throw new IOException("SOCKS5 connect failed: " + reply[1]);
            Socket channel = https ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true) : socket;
            channel.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + uri.getRawAuthority()
                    + "\r\nUser-Agent: Mozilla/5.0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String status = readLine(channel.getInputStream());
            long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
            if (elapsedMs > timeoutMs) throw new SocketTimeoutException("test URL answered after " + elapsedMs + " ms");
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2")) {
                throw new IOException("test URL answered: " + status);
            }
            return Math.max(1L, elapsedMs);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("test URL gave no answer");
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }
}
