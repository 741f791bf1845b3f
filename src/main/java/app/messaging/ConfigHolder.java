package app.messaging;

import ed.j0_2;

import j$.util.DesugarCollections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import app.dispatch2.MultiTypeHandler;

import com.lanvonia.vpn.client.Residential.SubscriptionConfig;
import com.lanvonia.vpn.client.Residential.ResidentialSubscription;

import app.core.KeyBuilder;

import r3.b2;

/**
 * Each constructor picks a role by `kind`, and the four untyped fields mean different things in
 * each role. Only the matching methods may be called for a given kind. Only kind 7 overrides
 * toString.
 */
public final class ConfigHolder implements cb.i_2 {
    public final int kind;

    public Object source;
    public Object target;
    public Object cache;
    public boolean closed;

    public ConfigHolder(int kind, Object source, Object target) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    /**
     * Shares the lock with the call-creation block in fetchSubscription. A cancel either blocks
     * the next call or cancels the stored one.
     */
    public synchronized void cancel() {
        this.closed = true;
        id.i_2 call = (id.i_2) this.cache;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Makes at most 4 requests (the first plus 3 redirects) within one 20-second budget. Returns
     * null on an invalid URL or on too many redirects. Throws IOException on cancel, bad redirect,
     * failed status, oversized body or unparsable content.
     */
    public KeyBuilder fetchSubscription() throws IOException {
        String str = (String) this.target;
        // The absolute deadline is computed once, before the loop, so all hops share it.
        long nanoTime = System.nanoTime() + 20000000000L;
        int i = 0;
        while (i <= 3) {
            // Checked again on every hop, so redirect targets are validated too.
            if (!SubscriptionConfig.isValidHttpsUrl(str)) {
                logging.DnsLog.raise("Invalid subscription URL");
                return null;
            }

            LinkedHashMap linkedHashMap = new LinkedHashMap();
            ed.r_2 headersBuilder = new ed.r_2(0);

            // WebSocket schemes are fetched over plain HTTP(S)
            if (sc.n_2.G(str, "ws:", true)) {
                str = "http:".concat(str.substring(3));
            } else if (sc.n_2.G(str, "wss:", true)) {
                str = "https:".concat(str.substring(4));
            }

            ed.t_2 urlBuilder = new ed.t_2(0);
            urlBuilder.h(null, str);
            ed.u_2 url = urlBuilder.b();

            headersBuilder.l("Accept", "text/plain");
            headersBuilder.l("Cache-Control", "no-cache");

            ed.s_2 headers = headersBuilder.h();
            byte[] bytes = fd.b_2.a;

            Map tags = linkedHashMap.isEmpty() ? ac.s_2.l : DesugarCollections.unmodifiableMap(new LinkedHashMap(linkedHashMap));
            b2 request = new b2(url, "GET", headers, null, tags);

            id.i_2 call;

            // The closed check and the stored call must happen atomically with respect to
            // cancel().
            synchronized (this) {
                if (this.closed) {
                    throw new IOException("Subscription cancelled");
                }
                ed.a0_2 client = (ed.a0_2) ((MultiTypeHandler) this.source).target;
                call = new id.i_2(client, request);
                this.cache = call;
            }

            call.p.d(nanoTime);
            ed.g0_2 response = call.f();

            KeyBuilder result = null;
            try {
                int code = response.o;
                if (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String header = ed.g0_2.e(response, "Location");
                    ed.u_2 resolved = null;
                    if (header != null) {
                        ed.u_2 currentUrl = (ed.u_2) response.l.b;
                        ed.t_2 redirectBuilder;
                        try {
                            redirectBuilder = new ed.t_2(0);
                            // A relative Location resolves against the current URL. A malformed
                            // one is reported as an invalid redirect.
                            redirectBuilder.h(currentUrl, header);
                        } catch (IllegalArgumentException e) {
                            redirectBuilder = null;
                        }

                        if (redirectBuilder != null) {
                            resolved = redirectBuilder.b();
                        }
                    }

                    if (resolved == null) {
                        throw new IOException("Invalid subscription redirect");
                    }

                    str = resolved.i;
                } else {
                    j0_2 body = response.r;

                    if (!response.h() || body == null) {
                        throw new IOException("Subscription unavailable");
                    }
                    // Rejects by declared length first. The read loop still counts bytes because
                    // the declared length may be missing or wrong.
                    if (body.h() > 4194304L) {
                        throw new IOException("Subscription too large");
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    InputStream input = body.n().x();
                    try {
                        byte[] buffer = new byte[8192];
                        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                            // The limit is 4194304 bytes (4 MiB). With 4194300 buffered, a further
                            // 8-byte read is rejected before it is written.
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
                        // The body is decoded as UTF-8. Parse errors are rethrown as IOException
                        // so callers handle a single exception type.
                        result = new KeyBuilder(
                                9,
                                ResidentialSubscription.parse(
                                        new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8)
                                ),
                                ed.g0_2.e(response, "subscription-userinfo")
                        );
                    } catch (IllegalArgumentException e2) {
                        throw new IOException("Invalid subscription content", e2);
                    }
                }
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            response.close();

            // Null here means a redirect was followed, so the loop requests the new URL.
            if (result != null) {
                return result;
            }

            i++;
        }

        logging.DnsLog.raise("Too many subscription redirects");
        return null;
    }
}
