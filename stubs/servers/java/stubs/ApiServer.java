/*
 * Stand-in for the app's API server (the hosts of ApiFailoverInterceptor.apiHosts), which can't be
 * had here. It serves HTTPS on 127.0.0.1 from its own data file (stubs/servers/data/api.json):
 * accounts with password, expiry date, device limit and devices; server groups with their proxy
 * links; the AI servers; the current version; the products. Logins register devices and removals
 * free them, in memory. Purchase validations and renewals take a purchase token once, if the Play
 * Store (the playStore check, PlayStore's isPaid in tests) issued it as paid; a renewal extends the
 * account's expiry by the product's months. An account's residential subscription (its
 * subscription_url, a path on this server) answers the residential proxy links as text/plain, with
 * the account's traffic in the subscription-userinfo header. A plain HTTP side answers 204 at the
 * test URL path (api/version's test_url).
 * The TLS key is made once with keytool under target/stubs/; trust() lets this JVM trust it.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start loads the key store, which keystore makes with keytool on first use, and opens both sides;
 * url() and testUrl() read the ports start bound. serve logs each path, hands sub/ paths to
 * subscription and turns the rest into a form (the query for GET, the body otherwise) for answer,
 * which reads and changes data under the instance lock. A login adds a new device token while the
 * account is under device_limit. Purchases go through purchased, which spends a token in
 * usedTokens only once playStore confirms it, and an expired account's renewal counts from today.
 */
public final class ApiServer {
    public static final Path DATA = Paths.get("stubs", "servers", "data", "api.json");
    public static final Path KEYSTORE = Paths.get("target", "stubs", "api-server.p12");
    public static final String PASSWORD = "stand-in";

    /** The data file's content; logins and removals change its device lists. */
    public final JsonObject data;
    public HttpsServer https;
    public HttpServer http;
    /** Whether the Play Store issued a purchase token as paid for a product (PlayStore.isPaid); none here alone. */
    public java.util.function.BiPredicate<String, String> playStore = (productId, token) -> false;
    /** Purchase tokens already taken: each buys one new account or one extension. */
    public final java.util.Set<String> usedTokens = new java.util.HashSet<>();
    /** Paths of the requests served, in order ("api/version"...). */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ApiServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    /** Starts the HTTPS side on port (0: any free one) and the plain HTTP side on any free port. */
    public ApiServer start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath().substring(1));
            boolean probe = ex.getRequestURI().getPath().equals("/" + data.get("test_url_path").getAsString());
            ex.sendResponseHeaders(probe ? 204 : 404, -1);
            ex.close();
        });
        http.start();
        return this;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** The API base URL, for pref current_api_url: "https://127.0.0.1:port/". */
    public String url() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    public String testUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + data.get("test_url_path").getAsString();
    }

    public synchronized JsonObject account(String username) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("username").getAsString().equals(username)) return a.getAsJsonObject();
        }
        return null;
    }

    /** The PKCS12 key store of the HTTPS side, made with keytool on first use. */
    public static synchronized File keystore() throws IOException, InterruptedException {
        File file = KEYSTORE.toAbsolutePath().toFile();
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        return file;
    }

    /** Makes TLS clients created after this call trust the key store. */
    public static void trust() throws IOException, InterruptedException {
        System.setProperty("javax.net.ssl.trustStore", keystore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        requests.add(path);
        if (path.startsWith("sub/")) {
            subscription(ex, path);
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm("GET".equals(ex.getRequestMethod()) ? query
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        int code;
        synchronized (this) {
            code = answer(path, form, reply);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Fills reply for the endpoint and returns the HTTP status. */
    public int answer(String path, Map<String, String> form, JsonObject reply) {
        JsonObject account = account(form.getOrDefault("username", ""));
        boolean signedIn = account != null && account.get("password").getAsString().equals(form.get("pwd"));
        switch (path) {
            case "api/server/list/all": {
                reply.addProperty("id", form.get("id"));
                if (!signedIn) return message(reply, 401, "Username or password is incorrect");
                if (LocalDate.parse(account.get("expire_date").getAsString()).isBefore(LocalDate.now())) {
                    return message(reply, 401, "تاریخ اعتبار حساب شما به پایان رسیده است");
                }
                JsonArray devices = account.getAsJsonArray("devices");
                String token = form.getOrDefault("device_token", "");
                if (indexOf(devices, token) < 0) {
                    if (devices.size() >= account.get("device_limit").getAsInt()) {
                        reply.addProperty("data", devices.toString());
                        return message(reply, 406, "Device limit reached");
                    }
                    JsonObject device = new JsonObject();
                    device.addProperty("id", token);
                    device.addProperty("name", form.getOrDefault("device_name", ""));
                    devices.add(device);
                }
                reply.addProperty("data", catalog(account).toString());
                return message(reply, 200, "ok");
            }
            case "api/list/token":
                if (!signedIn) return message(reply, 401, "Username or password is incorrect");
                reply.add("data", account.getAsJsonArray("devices").deepCopy());
                return message(reply, 200, "ok");
            case "api/remove/token": {
                if (!signedIn) return message(reply, 401, "Username or password is incorrect");
                JsonArray devices = account.getAsJsonArray("devices");
                int i = indexOf(devices, form.getOrDefault("device_token", ""));
                if (i < 0) return message(reply, 404, "Device not found");
                devices.remove(i);
                return message(reply, 200, "removed");
            }
            case "api/version": {
                JsonObject version = data.getAsJsonObject("version");
                JsonObject update = new JsonObject();
                update.addProperty("version", version.get("version").getAsString());
                update.addProperty("force", version.get("force").getAsInt());
                update.addProperty("download_link", url() + version.get("download_path").getAsString());
                JsonObject config = new JsonObject();
                config.addProperty("test_url", testUrl());
                JsonObject payload = new JsonObject();
                payload.add("config", config);
                payload.add("update", update);
                reply.add("data", payload);
                return message(reply, 200, "ok");
            }
            case "api/purchase/products":
                reply.addProperty("success", true);
                reply.add("items", data.getAsJsonArray("products").deepCopy());
                return 200;
            case "api/purchase/direct":
                reply.addProperty("data", data.getAsJsonObject("purchase").get("direct").getAsBoolean());
                return 200;
            case "api/purchase/ready":
                reply.addProperty("result", data.getAsJsonObject("purchase").get("ready").getAsBoolean());
                return 200;
            case "api/purchase/validate":
                reply.addProperty("data", purchased(form));
                return 200;
            case "api/purchase/renew": {
                if (account == null || !purchased(form)) {
                    reply.add("account", null);
                    return 200;
                }
                LocalDate expiry = LocalDate.parse(account.get("expire_date").getAsString());
                expiry = expiry.isBefore(LocalDate.now()) ? LocalDate.now() : expiry;
                for (JsonElement product : data.getAsJsonArray("products")) {
                    if (product.getAsJsonObject().get("productId").getAsString().equals(form.get("product_id"))) {
                        expiry = expiry.plusMonths(product.getAsJsonObject().get("months").getAsInt());
                    }
                }
                account.addProperty("expire_date", expiry.toString());
                reply.add("account", catalog(account).get("account"));
                return 200;
            }
            case "api/purchase/info":
                reply.addProperty("success", account != null);
                if (account != null) {
                    reply.addProperty("email", account.get("email").getAsString());
                    reply.addProperty("showExtend", account.get("show_extend").getAsBoolean());
                }
                return 200;
            default:
                return message(reply, 404, "Not found");
        }
    }

    /** A purchase the Play Store confirms as paid for its product, not taken before; it is taken now. */
    public boolean purchased(Map<String, String> form) {
        String token = form.getOrDefault("purchase_token", "");
        return playStore.test(form.get("product_id"), token) && usedTokens.add(token);
    }

    /**
     * The residential subscription whose subscription_url is path: one proxy link a line, labelled
     * "City, CC / AS123 Net"; subscription-userinfo carries the account's upload, download and total.
     */
    public void subscription(HttpExchange ex, String path) throws IOException {
        StringBuilder links = new StringBuilder();
        String userInfo = null;
        synchronized (this) {
            for (JsonElement a : data.getAsJsonArray("accounts")) {
                JsonObject account = a.getAsJsonObject();
                JsonObject subscription = account.getAsJsonObject("subscription");
                if (!subscription.get("enabled").getAsBoolean() || !subscription.get("subscription_url").getAsString().equals(path)) continue;
                JsonObject traffic = account.getAsJsonObject("traffic");
                userInfo = "upload=" + traffic.get("upload") + "; download=" + traffic.get("download") + "; total=" + traffic.get("total");
                for (JsonElement link : data.getAsJsonArray("residential")) links.append(link.getAsString()).append('\n');
            }
        }
        if (userInfo == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = links.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("subscription-userinfo", userInfo);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The server data of a login (ServerCatalog's JSON names); a subscription_url path names this server. */
    public JsonObject catalog(JsonObject account) {
        JsonObject residential = account.getAsJsonObject("subscription").deepCopy();
        String path = residential.get("subscription_url").getAsString();
        if (!path.isEmpty()) residential.addProperty("subscription_url", url() + path);
        JsonObject subscription = residential.deepCopy();
        subscription.addProperty("expire_date", account.get("expire_date").getAsString());
        JsonObject info = new JsonObject();
        info.add("account_id", account.get("account_id"));
        info.add("group_name", account.get("group_name"));
        info.add("subscription", subscription);
        JsonObject catalog = new JsonObject();
        catalog.addProperty("status", 1);
        catalog.add("groups", data.getAsJsonArray("groups").deepCopy());
        catalog.add("account", info);
        catalog.add("subscription", residential);
        catalog.add("servers", data.getAsJsonArray("ai_servers").deepCopy());
        return catalog;
    }

    public static int indexOf(JsonArray devices, String token) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAsJsonObject().get("id").getAsString().equals(token)) return i;
        }
        return -1;
    }

    public static int message(JsonObject reply, int code, String message) {
        reply.addProperty("message", message);
        return code;
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** java stubs.ApiServer [port [data file]]: serves until killed. */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(args.length > 1 ? Paths.get(args[1]) : DATA)
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("API stand-in at " + server.url() + " (test URL " + server.testUrl() + "), key store "
                + keystore());
    }
}
