/*
 * Downloads a subscription over OkHttp, follows redirects itself, and parses the body into a
 * FetchResult. source holds a MultiTypeHandler whose target is the OkHttpClient, and target holds
 * the starting URL string. cache holds the in-flight Call and closed marks cancellation. Both are
 * guarded by this object's monitor, so cancel() from another thread can abort a running
 * fetchSubscription().
 */
package app.messaging;

import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.dispatch2.MultiTypeHandler;

import com.lanvonia.vpn.client.Residential.SubscriptionConfig;
import com.lanvonia.vpn.client.Residential.ResidentialSubscription;

import core.FetchResult;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class ConfigHolder {
    public final int kind;

    public Object source;
    public Object target;
    /**
     * Latest Call, replaced on each redirect hop, so cancel() always reaches the request currently
     * running.
     */
    public Object cache;
    public boolean closed;

    public ConfigHolder(int kind, Object source, Object target) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    /**
     * closed is set first, so a loop that has not yet created its next call throws instead of
     * starting it, while a running call is cancelled and its execute() fails.
     */
    public synchronized void cancel() {
        this.closed = true;
        Call call = (Call) this.cache;
        if (call != null) {
            call.cancel();
        }
    }

    public FetchResult fetchSubscription() throws IOException {
        String str = (String) this.target;
        // One deadline of 20 s (20,000,000,000 ns) covers all redirect hops together, not each
        // request.
        long nanoTime = System.nanoTime() + 20000000000L;
        int i = 0;
        // Allows four requests, i = 0 to 3; if all four answer with a redirect, the loop exits.
        while (i <= 3) {
            // Redirect targets are checked here too, and before the ws/wss rewrite, so the raw
            // scheme must pass.
            if (!SubscriptionConfig.isValidHttpsUrl(str)) {
                logging.StateChecks.raise("Invalid subscription URL");
                return null;
            }

            Headers.Builder headersBuilder = new Headers.Builder();

            // WebSocket schemes are fetched over plain HTTP(S)
            if (str.regionMatches(true, 0, "ws:", 0, 3)) {
                str = "http:".concat(str.substring(3));
            } else if (str.regionMatches(true, 0, "wss:", 0, 4)) {
                str = "https:".concat(str.substring(4));
            }

            HttpUrl url = HttpUrl.get(str);

            headersBuilder.add("Accept", "text/plain");
            headersBuilder.add("Cache-Control", "no-cache");

            Headers headers = headersBuilder.build();

            Request request = new Request.Builder().url(url).headers(headers).build();

            Call call;

            // Checking closed and storing the call under one lock means cancel() either sees this
            // call or this code sees closed.
            synchronized (this) {
                if (this.closed) {
                    throw new IOException("Subscription cancelled");
                }
                OkHttpClient client = (OkHttpClient) ((MultiTypeHandler) this.source).target;
                call = client.newCall(request);
                this.cache = call;
            }

            call.timeout().deadlineNanoTime(nanoTime);
            Response response = call.execute();

            FetchResult result = null;
            try {
                int code = response.code();
                // Only these codes are treated as redirects; every other code, including 304, goes
                // to the body branch.
                if (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String header = response.header("Location");
                    HttpUrl resolved = null;
                    if (header != null) {
                        HttpUrl currentUrl = response.request().url();
                        HttpUrl.Builder redirectBuilder;
                        try {
                            // Resolves a relative Location such as "/v2" against the request URL;
                            // an unparsable header leaves resolved null.
                            redirectBuilder = currentUrl.newBuilder(header);
                        } catch (IllegalArgumentException e) {
                            redirectBuilder = null;
                        }

                        if (redirectBuilder != null) {
                            resolved = redirectBuilder.build();
                        }
                    }

                    if (resolved == null) {
                        throw new IOException("Invalid subscription redirect");
                    }

                    // result stays null on this path, so the loop counts the hop and requests the
                    // new URL.
                    str = resolved.toString();
                } else {
                    ResponseBody body = response.body();

                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("Subscription unavailable");
                    }
                    // An unknown length (-1) passes here; the streaming check below still enforces
                    // the 4,194,304-byte limit.
                    if (body.contentLength() > 4194304L) {
                        throw new IOException("Subscription too large");
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    InputStream input = body.byteStream();
                    try {
                        byte[] buffer = new byte[8192];
                        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                            // Checked before writing, so the buffer never grows past the limit.
                            if (byteArrayOutputStream.size() + read > 4194304) {
                                throw new IOException("Subscription too large");
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        try {
                            input.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    input.close();

                    try {
                        // The body is decoded as UTF-8; the subscription-userinfo header may be
                        // null when absent.
                        result = new FetchResult(
                                9,
                                ResidentialSubscription.parse(
                                        new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8)
                                ),
                                response.header("subscription-userinfo")
                        );
                    } catch (IllegalArgumentException e2) {
                        // Parse failures surface as IOException, the same type as the network
                        // errors above.
                        throw new IOException("Invalid subscription content", e2);
                    }
                }
            } catch (Throwable th) {
                // Closes the response on failure and keeps any close error as suppressed.
                try {
                    response.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            response.close();

            if (result != null) {
                return result;
            }

            i++;
        }

        // Reached only after four consecutive redirect responses.
        logging.StateChecks.raise("Too many subscription redirects");
        return null;
    }
}
