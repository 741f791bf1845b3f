/*
 * Stand-in for the public DNS resolvers the app races at login (prefs dns_google, dns_yandex,
 * dns_cloudflare, dns_adguard, "address:port"). A UDP server on 127.0.0.1 that answers A and AAAA
 * queries from its own table (stubs/servers/data/dns.json, or one given by the caller), after an
 * optional delay; unknown names get NXDOMAIN. Not the app's com.lanvonia...Api.DnsServer.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class DnsServer {
    public static final Path DATA = Paths.get("stubs", "servers", "data", "dns.json");

    /** Lower-case name -> its addresses (IPv4 and IPv6 mixed). */
    public final Map<String, List<InetAddress>> table;
    public final long delayMillis;
    public final DatagramSocket socket;
    public final Timer timer = new Timer("dns-stand-in", true);
    /** Queries received so far. */
    public final java.util.concurrent.atomic.AtomicInteger queries = new java.util.concurrent.atomic.AtomicInteger();

    public DnsServer(Map<String, List<InetAddress>> table, long delayMillis, int port) throws IOException {
        this.table = table;
        this.delayMillis = delayMillis;
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::serve, "dns-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The table of a data file: {"name": ["address", ...], ...}. */
    public static Map<String, List<InetAddress>> load(Path file) throws IOException {
        Map<String, List<InetAddress>> table = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
            List<InetAddress> addresses = new ArrayList<>();
            for (JsonElement a : e.getValue().getAsJsonArray()) addresses.add(InetAddress.getByName(a.getAsString()));
            table.put(e.getKey().toLowerCase(Locale.US), addresses);
        }
        return table;
    }

    /** "127.0.0.1:port", the form of the app's DNS prefs. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        timer.cancel();
        socket.close();
    }

    public void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                queries.incrementAndGet();
                byte[] reply = answer(java.util.Arrays.copyOf(query.getData(), query.getLength()));
                DatagramPacket packet = new DatagramPacket(reply, reply.length, query.getSocketAddress());
                // Every reply waits delayMillis on the one daemon timer. Public resolvers add no
                // fixed delay like this.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            socket.send(packet);
                        } catch (IOException ignored) {
                        }
                    }
                }, delayMillis);
            } catch (IOException | RuntimeException e) {
                // A closed socket ends the loop; a bad query is dropped.
            }
        }
    }

    /** The reply to one query with a single question. */
    public byte[] answer(byte[] q) {
        int end = 12;
        StringBuilder name = new StringBuilder();
        while (q[end] != 0) {
            if (name.length() > 0) name.append('.');
            name.append(new String(q, end + 1, q[end], java.nio.charset.StandardCharsets.US_ASCII));
            end += q[end] + 1;
        }
        int type = (q[end + 1] & 0xff) << 8 | (q[end + 2] & 0xff);
        end += 5;
        List<InetAddress> known = table.get(name.toString().toLowerCase(Locale.US));
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int count = 0;
        for (InetAddress address : known == null ? List.<InetAddress>of() : known) {
            byte[] raw = address.getAddress();
            // A name in the table gets only its A (1) and AAAA (28) records, always with TTL 60. A
            // question of any other type gets a NOERROR reply with no answers, where a public
            // resolver would look that type up.
            if ((type == 1 && raw.length == 4) || (type == 28 && raw.length == 16)) {
                // Name pointer to the question, type, class IN, TTL 60, the address.
                answers.writeBytes(new byte[] {(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) raw.length});
                answers.writeBytes(raw);
                count++;
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(q[0]);
        reply.write(q[1]);
        // QR, the query's RD, RA; RCODE 3 (NXDOMAIN) for an unknown name.
        reply.write(0x80 | (q[2] & 0x01));
        reply.write(0x80 | (known == null ? 3 : 0));
        // The authority and additional sections are always empty. A query that carries an EDNS OPT
        // record therefore gets none back, unlike public resolvers.
        reply.writeBytes(new byte[] {0, 1, 0, (byte) count, 0, 0, 0, 0});
        reply.write(q, 12, end - 12);
        reply.writeBytes(answers.toByteArray());
        return reply.toByteArray();
    }

    /** java stubs.DnsServer [port [data file [delay ms]]]: serves until killed. */
    public static void main(String[] args) throws Exception {
        DnsServer server = new DnsServer(load(args.length > 1 ? Paths.get(args[1]) : DATA),
                args.length > 2 ? Long.parseLong(args[2]) : 0, args.length > 0 ? Integer.parseInt(args[0]) : 5353);
        System.out.println("DNS stand-in at " + server.address());
        Thread.currentThread().join();
    }
}
