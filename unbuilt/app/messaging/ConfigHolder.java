// Library cases/members of app.messaging.ConfigHolder, moved out of the build (R8-merged library internals).
// Not compiled; kept for reference only.

// imports used only by the moved members
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import app.telemetry.b1_2;

// kind 5 constructor (RxJava switchIfEmpty observer)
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

// kind 4 constructor (Crashlytics keys)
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

// kind 6 constructor (DiskLruCache editor)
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

// kind 3 constructor (GMS string pref)
    public ConfigHolder(b1_2 source, String target) {
        this.kind = 3;

        this.source = source;
        o4.y_2.d(target);
        this.target = target;
    }

// kind 7 constructor (ToStringHelper)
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

// kind 1 constructor (FCM auto-init)
    public ConfigHolder() {
        this.kind = 1;
    }

// kind 5 observer methods a/onNext/onError/onComplete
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

// kind 6 commit
    public void commit() throws IOException {
        q2.c_2.e((q2.c_2) this.source, this, false);
    }

// kind 7 addEntry/putLong/putBoolean/putString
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

// kind 6 getFile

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

// kind 1 ensureAutoInit/isAutoInitEnabled/readAutoInitFlag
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

// kind 4 addMessage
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
        
        app.tasks.PayloadTask task = new app.tasks.PayloadTask(22, this);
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

// kind 7 toString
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

// kind 3 getString/setString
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

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
public final class ConfigHolder implements cb.i_2 {
