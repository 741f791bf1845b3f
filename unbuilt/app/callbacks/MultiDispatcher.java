// Library members of app.callbacks.MultiDispatcher, moved out of the build; the app never constructs or calls them.
// Not compiled: kept only as a record of what the shipped class also carried.

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.e0_2;
import androidx.fragment.app.h0_2;
import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.measurement.f1_2;
import com.google.android.gms.internal.measurement.i1_2;
import com.google.android.gms.internal.measurement.w0_2;
import com.google.android.material.navigation.NavigationView;
import j$.util.DesugarCollections;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.MissingFormatArgumentException;
import java.util.Set;
import m.f_2;
import org.json.JSONArray;
import org.json.JSONException;
import p0.k0;
import p0.k1_2;
import p0.n1_2;
import p8.m_2;
import z2.n_2;
import z2.p_2;
import z2.v_2;

// static instance (unreferenced)
    public static volatile MultiDispatcher instance;

// MultiDispatcher(int) cases 1, 9
            case 1:
                delegate = new n_2();
                return;
            case 9:
                // Eight bytes holds exactly one long, which is the only thing j() writes into it.
                delegate = ByteBuffer.allocate(8);
                return;

// MultiDispatcher(int) cases 20, 25, 26, default
            case 20: {
                // triggers class initialization
                char[] chars = p3.l_2.a;
                delegate = new ArrayDeque<>(0);
                return;
            }
            case 25:
                // (int) (8 / 0.75 + 1) = 11; a capacity of 11 at load factor 0.75 holds 8 entries
                // (11 * 0.75 = 8.25) without rehashing.
                delegate = new LinkedHashMap<>((int) (8 / 0.75F + 1.0F));
                return;
            case 26:
                delegate = new LinkedHashSet<>();
                return;
            default:
                delegate = new HashSet<>();
                return;

// MultiDispatcher(b5.d_2, h4.e_2) kind 6
    public MultiDispatcher(b5.d_2 client, h4.e_2 viewConfiguration) {
        kind = 6;
        delegate = viewConfiguration;
    }


// MultiDispatcher(Bundle) kind 7; accept (GMS IPC); d (NavigationView insets); a (drawer); i (ProxyBilling / FragmentManager activity result)
    public MultiDispatcher(Bundle bundle) {
        kind = 7;
        // A copy, so later changes to the caller's bundle are not seen here.
        delegate = new Bundle(bundle);
    }

    // ==================== Remote call ====================

    @Override
    public void accept(Object t, Object u) {
        b5.e_2 client = (b5.e_2) t;
        r5.h task = (r5.h) u;
        b5.c_2 callback = new b5.c_2(task, 1);
        b5.a_2 remoteService = (b5.a_2) ((b5.l_2) client.u());
        h4.e_2 viewConfiguration = (h4.e_2) delegate;
        // The write order is token, callback binder, the int 1 flag, then the configuration. The
        // receiving side reads in this same order, so these lines cannot be reordered.
        Parcel viewConfigParcel = Parcel.obtain();
        viewConfigParcel.writeInterfaceToken(remoteService.d);
        // triggers class initialization
        int marker = b5.i_2.a;
        viewConfigParcel.writeStrongBinder(callback);
        viewConfigParcel.writeInt(1);
        viewConfiguration.writeToParcel(viewConfigParcel, 0);
        remoteService.b(viewConfigParcel, 1);
    }

    // ==================== p0.o_2 (insets listener) ====================

    @Override
    public n1_2 d(View view, n1_2 inset) {
        NavigationView navView = (NavigationView) delegate;
        if (navView.m == null) {
            navView.m = new Rect();
        }
        Rect insets = navView.m;
        int left = inset.b();
        k1_2 insetImpl = inset.a;
        insets.set(
                left,
                inset.d(),
                inset.c(),
                inset.a()
        );
        e6.n_2 layoutInflater = navView.t;
        layoutInflater.getClass();

        int systemTop = inset.d();
        // The header top padding is rewritten only when the system top inset changes; the bottom
        // padding is refreshed on every call.
        if (layoutInflater.K != systemTop) {
            layoutInflater.K = systemTop;
            int topPadding = layoutInflater.m.getChildCount() > 0 || !layoutInflater.I ? 0 : layoutInflater.K;
            View header = layoutInflater.l;
            header.setPadding(0, topPadding, 0, header.getPaddingBottom());
        }
        View header = layoutInflater.l;
        header.setPadding(0, header.getPaddingTop(), 0, inset.a());

        k0.b(layoutInflater.m, inset);

        navView.setWillNotDraw(insetImpl.j().equals(h0.b_2.e) || navView.l == null);
        navView.postInvalidateOnAnimation();

        return insetImpl.c();
    }

    // ==================== Drawer ====================

    @Override
    public boolean a(View view) {
        DrawerLayout drawer = (DrawerLayout) delegate;
        // Returns true only when both checks pass, which marks the event as handled.
        if (DrawerLayout.k(view) && drawer.g(view) != 2) {
            drawer.c(view, true);
            return true;
        }
        return false;
    }

    // ==================== Activity result ====================

    @Override
    public void i(Object output) {
        switch (kind) {
            default: {
                ProxyBillingActivityV2 proxyActivity = (ProxyBillingActivityV2) delegate;
                d.a_2 result = (d.a_2) output;
                Intent data = result.m;
                int resultCode = result.l;
                Bundle extras = data == null ? null : data.getExtras();
                // -1 is Activity.RESULT_OK. Any other result code still reaches the receiver, with
                // the error reason and details added, so extras is created when the intent had
                // none.
                if (resultCode != -1) {
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    com.google.android.gms.internal.play_billing.v_2.h(
                            "ProxyBillingActivityV2",
                            "External offer flow finished with resultCode: " + resultCode
                    );
                    extras.putInt("INTERNAL_LOG_ERROR_REASON", 134);
                    extras.putString(
                            "INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS",
                            "External offer flow finished with error resultCode: " + resultCode
                    );
                }

                int code = com.google.android.gms.internal.play_billing.v_2
                        .e(data, "ProxyBillingActivityV2").a;
                ResultReceiver receiver = proxyActivity.J;
                // With no receiver the result is only logged, but the activity still finishes.
                if (receiver != null) {
                    receiver.send(code, extras);
                } else {
                    com.google.android.gms.internal.play_billing.v_2.h(
                            "ProxyBillingActivityV2",
                            "External offer flow result receiver is null"
                    );
                }

                if (code != 0) {
                    com.google.android.gms.internal.play_billing.v_2.h(
                            "ProxyBillingActivityV2",
                            "External offer flow finished with billing responseCode: " + code
                    );
                }
                proxyActivity.finish();
                break;
            }
            case 4: {
                d.a_2 result = (d.a_2) output;
                h0_2 fragmentManager = (h0_2) delegate;
                // Pending requests are taken oldest first. With an empty queue the result is
                // dropped with a warning.
                e0_2 requestInfo = (e0_2) fragmentManager.C.pollFirst();
                if (requestInfo == null) {
                    Log.w("FragmentManager", "No Activities were started for result for " + this);
                } else {
                    String who = requestInfo.l;
                    int requestCode = requestInfo.m;
                    androidx.fragment.app.r_2 targetFragment = fragmentManager.c.j(who);
                    if (targetFragment == null) {
                        Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
                    } else {
                        targetFragment.w(requestCode, result.l, result.m);
                    }
                }
                break;
            }
        }
    }


// f (model loader factory)
    // ==================== Model loader factory ====================

    @Override
    public p_2 f(v_2 message) {
        return new a3.a_2((n_2) delegate);
    }


// recycle, getUnmodifiableSet, removeListener, n/c (menu hover), g (FIAM impression timer), j (digest), FCM NotificationParams helpers, registerEventListener
    // ==================== Collection ====================

    public synchronized void recycle(r2.c_2 item) {
        // References are cleared before pooling so a pooled item holds no earlier data.
        item.b = null;
        item.c = null;
        ((ArrayDeque) delegate).offer(item);
    }

    public Set getUnmodifiableSet() {
        // The returned set is a read-only view of the live set; the lock covers only creating the
        // view, not later reads.
        synchronized ((HashSet) delegate) {
            return DesugarCollections.unmodifiableSet((HashSet) delegate);
        }
    }

    public synchronized void removeListener(ed.k0 listener) {
        // Forces a NullPointerException on a null listener.
        listener.getClass();
        ((LinkedHashSet) delegate).remove(listener);
    }

    // ==================== Menu hover callbacks ====================

    @Override
    public void n(m.l_2 menu, MenuItem item) {
        ((f_2) delegate).q.removeCallbacksAndMessages(menu);
    }

    @Override
    public void c(m.l_2 menu, m.n_2 item) {
        f_2 popup = (f_2) delegate;
        Handler mHandler = popup.q;
        // All pending hover callbacks are dropped first; a new one is posted 200 ms later only if
        // the menu is in the list. The next entry stays null when the menu is last.
        mHandler.removeCallbacksAndMessages(null);
        ArrayList items = popup.s;
        int count = items.size();
        boolean found = false;
        int i = 0;
        while (i < count) {
            if (menu == ((m.e_2) items.get(i)).b) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            int left = i + 1;
            m.e_2 nextNext = null;
            if (left < items.size()) {
                nextNext = (m.e_2) items.get(left);
            }
            m.d_2 loopFix = new m.d_2(this, nextNext, item, menu, 0);
            long keepTime = SystemClock.uptimeMillis();
            // The menu is the post token, so n() can cancel exactly this pending runnable with
            // removeCallbacksAndMessages(menu).
            mHandler.postAtTime(loopFix, menu, keepTime + 200L);
        }
    }

    @Override
    public void g() {
        h8.f_2 display = ((h8.d_2) delegate).s;
        t8.h activityContent = display.u;
        // The timer finishing does nothing unless both values are set.
        if (activityContent != null && display.v != null) {
            String arg = "Impression timer onFinish for: ".concat((String) activityContent.b.n);
            j8.d_2.e(arg);
            ((m_2) display.v).b();
        }
    }

    // ==================== Key digest ====================

    @Override
    public void j(byte[] bytes, Object object, MessageDigest digest) {
        // Feeds the key bytes, then the step as 8 big-endian bytes (the ByteBuffer default), into
        // the digest. For example, step 1 adds 00 00 00 00 00 00 00 01.
        Long step = (Long) object;
        digest.update(bytes);
        synchronized ((ByteBuffer) delegate) {
            byte[] stepValue;
            ((Buffer) (ByteBuffer) delegate).position(0);
            ByteBuffer buffer = (ByteBuffer) delegate;
            stepValue = buffer.putLong(step).array();
            digest.update(stepValue);
        }
    }

    // ==================== Bundle helpers ====================

    public Bundle stripNonGoogleKeys() {
        Bundle resultBundle = new Bundle((Bundle) delegate);
        // Iterates the original keys while removing from the copy, which avoids modifying the set
        // being iterated. Only "from" and keys starting with "google.c.a." survive.
        for (String key : ((Bundle) delegate).keySet()) {
            if (!key.startsWith("google.c.a.") && !key.equals("from")) {
                resultBundle.remove(key);
            }
        }
        return resultBundle;
    }

    // ==================== FA OnEventListener ====================

    public void registerEventListener(e7.c_2 eventInterceptor) {
        i1_2 aAppInstance = (i1_2) delegate;
        Object paramList = aAppInstance.c;
        f1_2 fInterceptor;
        synchronized (paramList) {
            // Duplicates are detected by equals on the interceptor, and a duplicate is ignored.
            for (int i = 0; i < aAppInstance.c.size(); ++i) {
                if (!eventInterceptor.equals(((Pair) aAppInstance.c.get(i)).first)) {
                    continue;
                }
                Log.w("FA", "OnEventListener already registered.");
                return;
            }
            fInterceptor = new f1_2(eventInterceptor);
            aAppInstance.c.add(new Pair(eventInterceptor, fInterceptor));
        }
        // First tries to register on the calling thread; any listed failure falls through to the
        // queued retry below.
        if (aAppInstance.f != null) {
            try {
                aAppInstance.f.registerOnMeasurementEventListener(fInterceptor);
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException e) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }
        aAppInstance.b(new w0_2(aAppInstance, fInterceptor, 3));
    }

    // ==================== GCM helpers ====================

    public static boolean isLocalMessage(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e")) ||
                "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    public static String stripNotificationPrefix(String value) {
        // 6 is the length of "gcm.n.", so "gcm.n.title" becomes "title".
        return value.startsWith("gcm.n.")
                ? value.substring(6)
                : value;
    }

    public String getNotificationString(String bundleString) {
        String key = bundleString;
        Bundle paramsNotificationInputs = (Bundle) delegate;
        // Falls back to the long "gcm.notification." form only when the short key is absent. If
        // neither form is present, the result is null.
        if (!paramsNotificationInputs.containsKey(bundleString) && bundleString.startsWith("gcm.n.")) {
            String resKey = bundleString;
            if (resKey.startsWith("gcm.n.")) {
                resKey = resKey.replace("gcm.n.", "gcm.notification.");
            }
            if (paramsNotificationInputs.containsKey(resKey)) {
                key = resKey;
            }
        }
        return paramsNotificationInputs.getString(key);
    }

    public boolean getBooleanValue(String key) {
        String value = getNotificationString(key);
        // True for "1" or any case of "true"; null or anything else gives false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public Integer getIntValue(String key) {
        String value = getNotificationString(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripNotificationPrefix(key) + "(" + value + ") into an int");
                return null;
            }
        }
    }

    public JSONArray getJsonArrayValue(String key) {
        String jsonStr = getNotificationString(key);
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        } else {
            try {
                return new JSONArray(jsonStr);
            } catch (JSONException e) {
                Log.w("NotificationParams", "Malformed JSON for key " + stripNotificationPrefix(key) + ": " + jsonStr + ", falling back to default");
                return null;
            }
        }
    }

    public long[] getVibrateTimings() {
        JSONArray timings = getJsonArrayValue("gcm.n.vibrate_timings");
        if (timings == null) {
            return null;
        } else {
            try {
                // At least two entries are required. optLong yields 0 for entries that are not
                // numeric.
                if (timings.length() <= 1) {
                    throw new JSONException("vibrateTimings have invalid length");
                } else {
                    int length = timings.length();
                    long[] timingValues = new long[length];

                    for (int i = 0; i < length; ++i) {
                        timingValues[i] = timings.optLong(i);
                    }

                    return timingValues;
                }
            } catch (JSONException | NumberFormatException e) {
                Log.w("NotificationParams", "User defined vibrateTimings is invalid: " + timings + ". Skipping setting vibrateTimings.");
                return null;
            }
        }
    }

    public int[] getLightSettings() {
        JSONArray lightSettings = getJsonArrayValue("gcm.n.light_settings");
        if (lightSettings == null) {
            return null;
        } else {
            int[] colorArgb = new int[3];

            try {
                // Exactly three entries are required: a colour string, then two ints.
                // Color.parseColor throws IllegalArgumentException for a bad colour string, and
                // the first catch handles it.
                if (lightSettings.length() != 3) {
                    throw new JSONException("lightSettings don't have all three fields");
                } else {
                    String colorStr = lightSettings.optString(0);
                    colorArgb[0] = Color.parseColor(colorStr);

                    if (colorArgb[0] == -16777216) {
                        throw new IllegalArgumentException("Transparent color is invalid");
                    }

                    colorArgb[1] = lightSettings.optInt(1);
                    colorArgb[2] = lightSettings.optInt(2);
                    return colorArgb;
                }
            } catch (IllegalArgumentException e) {
                Log.w("NotificationParams", "LightSettings is invalid: " + lightSettings + ". " + e.getMessage() + ". Skipping setting LightSettings");
                return null;
            } catch (JSONException e) {
                Log.w("NotificationParams", "LightSettings is invalid: " + lightSettings + ". Skipping setting LightSettings");
                return null;
            }
        }
    }

    public String getLocalizedText(Resources res, String packageName, String key) {
        // A literal value wins. Otherwise the "_loc_key" resource is looked up, and getIdentifier
        // returns 0 when it does not exist.
        String text = getNotificationString(key);
        if (!TextUtils.isEmpty(text)) {
            return text;
        }

        String resKey = getLocalizedKey(key);
        if (TextUtils.isEmpty(resKey)) {
            return null;
        } else {
            int resId = res.getIdentifier(resKey, "string", packageName);
            if (resId == 0) {
                Log.w("NotificationParams", stripNotificationPrefix(key.concat("_loc_key")) + " resource not found: " + key + " Default value will be used.");
                return null;
            }

            Object[] args = getLocalizedArgs(key);
            if (args == null) {
                return res.getString(resId);
            }

            // A format that needs more arguments than were supplied gives null, not a partially
            // formatted string.
            try {
                return res.getString(resId, args);
            } catch (MissingFormatArgumentException e) {
                Log.w("NotificationParams", "Missing format argument for " + stripNotificationPrefix(key) + ": " + Arrays.toString(args) + " Default value will be used.", e);
                return null;
            }
        }
    }

    public String getLocalizedKey(String key) {
        return getNotificationString((key.concat("_loc_key")));
    }

    public Object[] getLocalizedArgs(String key) {
        JSONArray array = getJsonArrayValue(key.concat("_loc_args"));
        if (array == null) {
            return null;
        } else {
            int length = array.length();
            String[] argsArray = new String[length];

            for (int i = 0; i < length; ++i) {
                // Every argument becomes a String, so the resource format should use %s
                // placeholders.
                argsArray[i] = array.optString(i);
            }

            return argsArray;
        }
    }

    public Long getEventTime() {
        String eventTimeNotificationInput = getNotificationString("gcm.n.event_time");
        if (TextUtils.isEmpty(eventTimeNotificationInput)) {
            return null;
        } else {
            try {
                return Long.parseLong(eventTimeNotificationInput);
            } catch (NumberFormatException e) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripNotificationPrefix("gcm.n.event_time") + "(" + eventTimeNotificationInput + ") into a long");
                return null;
            }
        }
    }


// toJson
    // ==================== JSON util ====================

    public String toJson(Object value) {
        StringWriter writer = new StringWriter();
        // An IOException is swallowed, and whatever text was written up to that point is returned.
        try {
            a8.d_2 config = (a8.d_2) delegate;
            a8.e_2 jsonWriter = new a8.e_2(
                    writer, config.a, config.b, config.c, config.d
            );
            jsonWriter.h(value);
            jsonWriter.j();
            jsonWriter.b.flush();
        } catch (IOException e) {
        }
        return writer.toString();
    }


// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
import n.e2_2;
import n.h1_2;
import n4.h;
import p0.o_2;
import q0.l_2;
import s2.e_2;
import z2.q_2;
        implements q_2, d.b_2, h, e_2, l_2, o_2, g_2, h1_2, j8.l_2, e2_2 {
