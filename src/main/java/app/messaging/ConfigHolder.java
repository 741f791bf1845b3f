package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessaging;

import ed.j0_2;

import j$.util.DesugarCollections;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import app.telemetry.b1_2;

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

    /**
     * Kind 5: closed starts true. If the upstream completes without any onNext, control passes
     * once to `cache`. Later completions are forwarded.
     */
    public ConfigHolder(cb.i_2 source, ob.n_2 target) {
        this.kind = 5;
        this.target = source;
        this.cache = target;
        this.closed = true;
        this.source = new eb.c_2(1);
    }

    /**
     * Kind 4: the buffer holds 8192 when mode is true, otherwise 1024. A false mark means no
     * change is pending.
     */
    public ConfigHolder(s7.c_2 source, boolean mode) {
        this.kind = 4;
        this.source = source;
        this.cache = new AtomicReference(null);
        this.closed = mode;
        o7.e_2 target = new o7.e_2(mode ? 8192 : 1024);
        this.target = new AtomicMarkableReference(target, false);
    }

    /**
     * Kind 6: holds one flag per index, sized source.r. It stays null when target.e is already
     * set.
     */
    public ConfigHolder(q2.c_2 source, q2.b_2 target) {
        this.kind = 6;
        this.source = source;
        this.target = target;
        this.cache = target.e ? null : new boolean[source.r];
    }

    public ConfigHolder(b1_2 source, String target) {
        this.kind = 3;

        this.source = source;
        o4.y_2.d(target);
        this.target = target;
    }

    /**
     * Kind 7: source is the list tail, cache the fixed head node. With closed false, null values
     * are still printed.
     */
    public ConfigHolder(String target) {
        this.kind = 7;
        q3.b_2 source = new q3.b_2(6);
        this.source = source;
        this.cache = source;
        this.closed = false;
        this.target = target;
    }

    public ConfigHolder() {
        this.kind = 1;
    }

    public ConfigHolder(int kind, Object source, Object target) {
        this.kind = kind;
        this.source = source;
        this.target = target;
    }

    @Override
    public void a(eb.b_2 source) {
        ((eb.c_2) this.source).d(source);
    }

    @Override
    public void onNext(Object source) {
        if (this.closed) {
            this.closed = false;
        }
        ((cb.i_2) this.target).onNext(source);
    }

    @Override
    public void onError(Throwable target) {
        ((cb.i_2) this.target).onError(target);
    }

    @Override
    public void onComplete() {
        // Fall back to the other source only on the first empty completion. Clearing the flag
        // makes the next completion go downstream.
        if (this.closed) {
            this.closed = false;
            ((ob.n_2) this.cache).b(this);
        } else {
            ((cb.i_2) this.target).onComplete();
        }
    }

    public void commit() throws IOException {
        q2.c_2.e((q2.c_2) this.source, this, false);
    }

    public void addEntry(Object source, String target) {
        // Appends at the tail, so toString prints entries in insertion order.
        q3.b_2 entry = new q3.b_2(6);
        ((q3.b_2) this.source).o = entry;
        this.source = entry;
        entry.n = source;
        entry.m = target;
    }

    public void putLong(String source, long target) {
        putString(source, String.valueOf(target));
    }

    public void putBoolean(String source, boolean target) {
        putString(source, String.valueOf(target));
    }

    public void putString(String source, String target) {
        // putString nodes are a subtype that toString always prints, even when nulls are omitted.
        q3.b_2 entry = new t6.d_2(6);
        ((q3.b_2) this.source).o = entry;
        this.source = entry;
        entry.n = target;
        entry.m = source;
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
                rd.DnsLog.r("Invalid subscription URL");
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

        rd.DnsLog.r("Too many subscription redirects");
        return null;
    }

    /**
     * Only the entry's current editor may call this. It marks index 0 as written for new entries
     * and recreates a deleted directory.
     */
    public File getFile() {
        File file;
        synchronized ((q2.c_2) this.source) {
            q2.b_2 entry = (q2.b_2) this.target;
            if (entry.f != this) {
                throw new IllegalStateException();
            }
            if (!entry.e) {
                ((boolean[]) this.cache)[0] = true;
            }
            file = entry.d[0];
            if (!((q2.c_2) this.source).l.exists()) {
                ((q2.c_2) this.source).l.mkdirs();
            }
        }
        return file;
    }

    /**
     * Runs its body once. closed marks completion. Without an explicit flag, a handler is
     * registered on target.
     */
    public synchronized void ensureAutoInit() {
        if (this.closed) {
            return;
        }
        Boolean bool = readAutoInitFlag();
        this.cache = bool;

        if (bool == null) {
            p8.h handler = new p8.h(0);
            g7.k_2 subscriber = (g7.k_2) ((c8.c_2) this.target);
            subscriber.a(subscriber.c, handler);
        }
        this.closed = true;
    }

    public synchronized boolean isAutoInitEnabled() {
        ensureAutoInit();

        Boolean bool = (Boolean) this.cache;

        // An explicit flag wins. Otherwise the app-level default decides.
        return bool != null ? bool.booleanValue() : ((FirebaseMessaging) this.source).a.h();
    }

    /**
     * Preferences take precedence over manifest meta-data. Returns null if neither is set or the
     * package lookup fails. 128 is GET_META_DATA.
     */
    public Boolean readAutoInitFlag() {
        FirebaseMessaging messaging = (FirebaseMessaging) this.source;
        z6.f_2 app = messaging.a;

        app.a();
        Context context = app.a;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", 0);

        if (sharedPreferences.contains("auto_init")) {
            return Boolean.valueOf(sharedPreferences.getBoolean("auto_init", false));
        }

        try {
            PackageManager packageManager = context.getPackageManager();

            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);

                if (applicationInfo != null) {
                    BaseBundle bundle = applicationInfo.metaData;
                    if (bundle != null && bundle.containsKey("firebase_messaging_auto_init_enabled")) {
                        return Boolean.valueOf(applicationInfo.metaData.getBoolean("firebase_messaging_auto_init_enabled"));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException unused) {
        }

        return null;
    }

    /**
     * Returns false if the buffer rejects the pair. A true mark flags unsaved changes.
     */
    public boolean addMessage(String key, String value) {
        synchronized (this) {
            AtomicMarkableReference atomicMarkableReference = (AtomicMarkableReference) this.target;
            if (!((o7.e_2) atomicMarkableReference.getReference()).c(key, value)) {
                return false;
            }
            AtomicMarkableReference markedReference = (AtomicMarkableReference) this.target;
            markedReference.set((o7.e_2) markedReference.getReference(), true);
        }
        
        androidx.activity.k_2 task = new androidx.activity.k_2(22, this);
        AtomicReference atomicReference = (AtomicReference) this.cache;

        // Only one task may be pending. If another thread already set one, it will handle this
        // change too, so nothing is queued.
        while (!atomicReference.compareAndSet(null, task)) {
            if (atomicReference.get() != null) {
                 return true;
            }
        }

        ((n7.c_2) ((s7.c_2) this.source).c).b.a(task);
        return true;
    }

    @Override
    public String toString() {
        // Output format is "name{k=v, k2=v2}", with entries in insertion order.
        switch (this.kind) {
            case 7:
                boolean omitNulls = this.closed;
                StringBuilder sb = new StringBuilder(32);
                sb.append((String) this.target);
                sb.append('{');
                q3.b_2 holder = (q3.b_2) ((q3.b_2) this.cache).o;
                String separator = "";
                while (holder != null) {
                    Object value = holder.n;
                    // With omitNulls, a null value is skipped unless its node came from putString.
                    if ((holder instanceof t6.d_2) || value != null || !omitNulls) {
                        sb.append(separator);
                        String name = (String) holder.m;
                        if (name != null) {
                            sb.append(name);
                            sb.append('=');
                        }

                        if (value == null || !value.getClass().isArray()) {
                            sb.append(value);
                        } else {
                            // Strips the outer brackets. For int[]{1, 2}, "[[1, 2]]" becomes "[1,
                            // 2]".
                            String deepToString = Arrays.deepToString(new Object[]{value});
                            sb.append(deepToString, 1, deepToString.length() - 1);
                        }

                        separator = ", ";
                    }

                    holder = (q3.b_2) holder.o;
                }

                return sb.append('}').toString();
            default:
                return super.toString();
        }
    }

    public String getString() {
        // The first read is cached even when it is null. closed means "loaded".
        if (this.closed) {
            return (String) this.cache;
        }
        this.closed = true;
        b1_2 store = (b1_2) this.source;
        String str = (String) this.target;
        this.cache = store.u().getString(str, null);
        return (String) this.cache;
    }

    public void setString(String source) {
        SharedPreferences.Editor edit = ((b1_2) this.source).u().edit();
        String str = (String) this.target;
        edit.putString(str, source);
        edit.apply();
        // Keeps the cache in step without a reread. apply() writes to disk asynchronously.
        this.cache = source;
    }
}
