package app.core;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.cardview.widget.CardView;

import app.messaging.StartupTask;
import app.config.TrackerCategory;
import app.probe.ChipStateNames;
import app.storage.AppUtils;
import app.logging.Logger;
import app.keys.KeyBuilder;
import app.validation.ArgChecks;
import app.ui.LayoutLog;
import app.dns.DnsLog;
import app.billing.PurchaseInfo;
import app.router.RouterData;
import app.card.CardBackground;
import app.card.CardDefaults;
import app.model.ServerGroup;
import app.widget.CardHost;

import com.google.android.gms.internal.measurement.d_2;
import com.google.android.gms.internal.measurement.e_2;
import com.google.android.gms.internal.measurement.g_2;
import com.google.android.gms.internal.measurement.k_2;
import com.google.android.gms.internal.measurement.l_2;
import com.google.android.gms.internal.measurement.n_2;
import com.google.android.gms.internal.measurement.q_2;
import com.google.android.gms.internal.measurement.r_2;
import com.google.android.gms.internal.measurement.w_2;
import com.google.android.gms.internal.measurement.x3_2;
import com.google.android.gms.internal.play_billing.w3_2;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Static helpers for per-login preferences, card shadow padding, conversion and comparison of n_2
 * values, argument count checks and integer math.
 */
public abstract class AppHelpers {

    /**
     * Bumped under the class lock by logout and invalidatePasswordIfInvalid. Being volatile, other
     * threads see the new count without locking.
     */
    public static volatile long sessionGeneration;

    /**
     * Turning the switch off also clears the primed flag, so isKillSwitchActive stays false after
     * re-enabling until it is primed again.
     */
    public static void setKillSwitchEnabled(boolean enabled) {
        AppUtils.putBoolean(loginKey("kill_switch_enable"), enabled);
        if (!enabled) {
            setKillSwitchPrimed(false);
        }
    }

    public static void setKillSwitchPrimed(boolean primed) {
        AppUtils.putBoolean(loginKey("kill_switch_primed"), primed);
    }

    /**
     * The key is built by loginKey, so it is scoped to the stored username. getGroupLastServerId
     * must build the same string.
     */
    public static void saveGroupLastServerId(ServerGroup serverGroup, long serverId) {
        AppUtils.putLong(loginKey("group_" + serverGroup.id + "_last_server_id_"), serverId);
    }

    // Applies the padding to the card background and recomputes the shadow padding of the card.
    public static void updateCardPadding(CardHost host, float padding) {
        CardBackground background = (CardBackground) host.background;
        CardView cardView = (CardView) host.cardView;
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // Bounds are rebuilt and the card redrawn only when one of the three values changed, not
        // on every call.
        if (padding != background.padding || background.useCompatPadding != useCompatPadding || background.preventCornerOverlap != preventCornerOverlap) {
            background.padding = padding;
            background.useCompatPadding = useCompatPadding;
            background.preventCornerOverlap = preventCornerOverlap;
            background.updateBounds(null);
            background.invalidateSelf();
        }
        // Without compat padding the card reserves no room for a shadow.
        if (!cardView.getUseCompatPadding()) {
            host.setShadowPadding(0, 0, 0, 0);
            return;
        }
        CardBackground current = (CardBackground) host.background;
        float currentPadding = current.padding;
        float radius = current.radius;
        float horizontal;
        // Preventing corner overlap adds (1 - cornerCos) * radius on top of the padding, which is
        // the part of the rounded corner that cuts into the content.
        if (cardView.getPreventCornerOverlap()) {
            horizontal = (float) ((1.0 - CardDefaults.cornerCos) * radius + currentPadding);
        } else {
            int inset = CardDefaults.defaultInset;
            horizontal = currentPadding;
        }
        // Rounding up keeps the integer padding at least as large as the float amount. Example
        // without overlap prevention and padding 4: horizontal is 4, vertical is ceil(6.0) = 6.
        int horizontalPadding = (int) Math.ceil(horizontal);
        int verticalPadding = (int) Math.ceil(cardView.getPreventCornerOverlap() ? (float) ((1.0 - CardDefaults.cornerCos) * radius + currentPadding * 1.5F) : currentPadding * 1.5F);
        host.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    /**
     * Both keys lower-case the product id, matching getPurchaseLastTime, so "Pro" and "pro" share
     * entries. The timestamp records when the data was saved.
     */
    public static void savePurchaseInformation(String productId, PurchaseInfo purchaseData) {
        String purchaseKey = "purchase_information_" + productId.toLowerCase();
        String timestampKey = "purchase_information_last_time_" + productId.toLowerCase();
        AppUtils.putString(purchaseKey, new com.google.gson.c_2().i(PurchaseInfo.class, purchaseData));
        AppUtils.putLong(timestampKey, System.currentTimeMillis());
    }

    /**
     * Returns silently on an exact match and otherwise hands the counts and message text to
     * ArgChecks.failArgCount.
     */
    public static void requireExactArgCount(String methodName, int expectedCount, List list) {
        if (list.size() == expectedCount) {
            return;
        }
        ArgChecks.failArgCount(expectedCount, list.size(), methodName, " operation requires ");
    }

    /**
     * Keeps retrying while the field still holds expect. Returns false only once some other value
     * has replaced expect.
     */
    public static boolean compareAndSetLoop(AtomicReferenceFieldUpdater atomicReferenceFieldUpdater, w3_2 target, Object expect, Object value) {
        do {
            if (atomicReferenceFieldUpdater.compareAndSet(target, expect, value)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(target) == expect || atomicReferenceFieldUpdater.get(target) == expect);
        return false;
    }

    public static void requireMinArgCount(String methodName, int expectedCount, List list) {
        if (list.size() >= expectedCount) {
            return;
        }
        ArgChecks.failArgCount(expectedCount, list.size(), methodName, " operation requires at least ");
    }

    public static void requireMaxArgCount(String methodName, int expectedCount, ArrayList list) {
        if (list.size() <= expectedCount) {
            return;
        }
        ArgChecks.failArgCount(expectedCount, list.size(), methodName, " operation requires at most ");
    }

    /**
     * True only for a non-null value whose f() is not NaN, not negative and whole. 3.0 passes; 2.5
     * and -1.0 fail. Positive infinity passes because floor returns it unchanged.
     */
    public static boolean isIntegerNumber(n_2 numberValue) {
        if (numberValue == null) {
            return false;
        }
        Double number = numberValue.f();
        return (number.isNaN() || number.doubleValue() < 0.0d || !number.equals(Double.valueOf(Math.floor(number.doubleValue())))) ? false : true;
    }

    /**
     * A null or empty id, or one absent from w_2.w0, is logged and gives null. A non-numeric id
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static w_2 commandForId(String commandId) {
        w_2 command = null;
        if (commandId != null && !commandId.isEmpty()) {
            command = (w_2) w_2.w0.get(Integer.parseInt(commandId));
        }
        if (command != null) {
            return command;
        }
        Logger.e(KeyBuilder.concatMessage("Unsupported commandId ", commandId));
        return null;
    }

    /**
     * Values of different classes are never equal. Two r_2 or two l_2 values are always equal. q_2
     * compares o(), e_2 compares a(), and any other class compares by identity.
     */
    public static boolean valuesEqual(n_2 first, n_2 second) {
        if (!first.getClass().equals(second.getClass())) {
            return false;
        }
        if ((first instanceof r_2) || (first instanceof l_2)) {
            return true;
        }
        if (!(first instanceof g_2)) {
            return first instanceof q_2 ? first.o().equals(second.o()) : first instanceof e_2 ? first.a().equals(second.a()) : first == second;
        }
        // NaN is checked first because Double.equals treats NaN as equal to NaN.
        if (Double.isNaN(first.f().doubleValue()) || Double.isNaN(second.f().doubleValue())) {
            return false;
        }
        return first.f().equals(second.f());
    }

    // Truncates toward zero and wraps modulo 2^32.
    public static int toInt32(double doubleValue) {
        // The zero test also catches -0.0. Examples: 3.7 gives 3 and -3.7 gives -3. 4294967297.0
        // gives 1, and 2147483648.0 wraps to -2147483648 in the final int cast.
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue) || doubleValue == 0.0d) {
            return 0;
        }
        return (int) (long) ((doubleValue > 0.0 ? 1 : -1) * Math.floor(Math.abs(doubleValue)) % 4.294967296E09);
    }

    // Truncates toward zero; NaN becomes 0.
    public static double truncateDouble(double value) {
        // Example: -2.5 gives -2.0. Infinities and both zeros come back unchanged, keeping the
        // sign of zero.
        if (Double.isNaN(value)) {
            return 0.0d;
        }
        if (Double.isInfinite(value) || value == 0.0d) {
            return value;
        }
        return Math.floor(Math.abs(value)) * Math.signum(value);
    }

    /**
     * Converts recursively: n_2.c becomes null and n_2.b becomes "". k_2 becomes a HashMap and d_2
     * an ArrayList. Anything else becomes f(), or o() when f() is NaN. Null results are dropped,
     * so lists can come back shorter than the source.
     */
    public static Object toJavaObject(n_2 object) {
        int index;
        if (n_2.c.equals(object)) {
            return null;
        }
        if (n_2.b.equals(object)) {
            return "";
        }
        if (object instanceof k_2) {
            return toJavaMap((k_2) object);
        }
        if (object instanceof d_2) {
            ArrayList arrayList = new ArrayList();
            d_2 listValue = (d_2) object;
            int intValue = 0;
            while (intValue < listValue.s()) {
                if (intValue < listValue.s()) {
                    index = intValue + 1;
                } else {
                    int length = String.valueOf(intValue).length() + 21;
                    StringBuilder sb = new StringBuilder(length);
                    sb.append("Out of bounds index: ");
                    sb.append(intValue);
                    throw new NoSuchElementException(sb.toString());
                }
                Object javaObject = toJavaObject(listValue.t(intValue));
                if (javaObject != null) {
                    arrayList.add(javaObject);
                }
                intValue = index;
            }
            return arrayList;
        }
        if (!object.f().isNaN()) {
            return object.f();
        }
        return object.o();
    }

    public static HashMap toJavaMap(k_2 mapValue) {
        HashMap javaMap = new HashMap();
        // Iterates over a copy of the key set, so changes to mapValue.l during the walk cannot
        // disturb the iterator.
        Iterator it = new ArrayList(mapValue.l.keySet()).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            Object javaObject = toJavaObject(mapValue.h(str));
            if (javaObject != null) {
                javaMap.put(str, javaObject);
            }
        }
        return javaMap;
    }

    /**
     * Stores the incremented counter while it stays at or below 1,000,000. Past that the stored
     * value is left at the limit, so every later call reports again.
     */
    public static void incrementInstructionCounter(StartupTask startupTask) {
        int count = toInt32(startupTask.lookup("runtime.counter").f() + 1.0d);
        if (count <= 1000000) {
            startupTask.assign("runtime.counter", new g_2(Double.valueOf(count)));
            return;
        }
        DnsLog.report("Instructions allowed exceeded");
    }

    /**
     * Integer division rounded toward positive infinity. Examples: 7/2 gives 4, -7/2 gives -3 and
     * 7/-2 gives -3. Division by zero throws ArithmeticException. MIN_VALUE / -1 wraps to
     * MIN_VALUE, as Java division does.
     */
    public static int ceilDiv(int p, int q) {
        RoundingMode roundingMode = RoundingMode.CEILING;
        Objects.requireNonNull(roundingMode);
        if (q == 0) {
            throw new ArithmeticException("/ by zero");
        }
        // Java division truncates toward zero, so rem takes the sign of p.
        int div = p / q;
        int rem = p - q * div;
        if (rem != 0) {
            // +1 when p and q have the same sign, -1 otherwise
            int signum = (p ^ q) >> 31 | 1;
            switch (roundingMode) {
                case UNNECESSARY:
                    if (rem != 0) {
                        throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                    }
                    return div;
                case DOWN:
                    return div;
                case FLOOR:
                    if (signum < 0) {
                        break;
                    }
                    return div;
                case UP:
                    break;
                case CEILING:
                    if (signum > 0) {
                        break;
                    }
                    return div;
                case HALF_DOWN:
                case HALF_UP:
                case HALF_EVEN:
                    {
                        int absRem = Math.abs(rem);
                        int cmpRemToHalf = absRem - (Math.abs(q) - absRem);
                        if (cmpRemToHalf == 0) {
                            RoundingMode halfUp = RoundingMode.HALF_UP;
                            RoundingMode halfEven = RoundingMode.HALF_EVEN;
                            return div;
                        }
                        if (cmpRemToHalf > 0) {
                            break;
                        }
                        return div;
                    }
                default:
                    throw new AssertionError();
            }
            return div + signum;
        }
        return div;
    }

    /**
     * Created once and kept under a key that is not per-login, so it survives logout.
     */
    public static String getOrCreateUuid() {
        String uuid = AppUtils.getString3("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppUtils.putString("UUID", uuid);
        }
        return uuid;
    }

    public static String getLoginData() {
        return AppUtils.getString3(loginKey("data"), "");
    }

    /**
     * Prefers CredentialStore, and removes the plain "password" preference once a stored password
     * exists. If loadPassword throws, the result is "" with no fallback. Otherwise the plain
     * preference is moved into CredentialStore and removed only when storePassword succeeds.
     */
    public static String getPassword() {
        try {
            String pass = CredentialStore.loadPassword();
            if (pass != null) {
                AppUtils.removeList("password");
                return pass;
            }
        } catch (Exception e) {
            return "";
        }
        String pass2 = AppUtils.getString3("password", "");
        if (pass2.isEmpty() || !CredentialStore.storePassword(pass2)) {
            return "";
        }
        AppUtils.removeList("password");
        return pass2;
    }

    public static String getUsername() {
        return AppUtils.getString3("username", "");
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + '-' + Build.MODEL;
    }

    public static String getOrCreateDeviceToken() {
        String str = AppUtils.getString3("device_token", null);
        if (str == null) {
            str = UUID.randomUUID().toString();
            AppUtils.putString("device_token", str);
        }
        return str;
    }

    /**
     * Every per-login setting depends on the current "username" value. Changing or removing it
     * switches which stored values are read.
     */
    public static String loginKey(String key) {
        return ("login_" + x3_2.i(getUsername()) + "_").concat(key);
    }

    /**
     * -1 when no server has been saved for this group.
     */
    public static long getGroupLastServerId(ServerGroup serverGroup) {
        return AppUtils.getLong2(loginKey("group_" + serverGroup.id + "_last_server_id_"), -1L);
    }

    public static long getLastGroupId() {
        return AppUtils.getLong2(loginKey("last_group_id"), -1L);
    }

    /**
     * Stored as "<version>:::<count>". Only a matching version strips cleanly: with "3.1:::2"
     * stored, "3.1" gives 2 and any other version fails to parse and gives 0.
     */
    public static int getSkipUpdateCount(String versionName) {
        String value = AppUtils.getString3("last_skip_update_version", null);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.replace(versionName + ":::", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Below API 34 the untyped getParcelable is used, and anything that is not a RouterData yields
     * null.
     */
    public static Object getParcelableCompat(String key, Bundle extras) {
        if (Build.VERSION.SDK_INT >= 34) {
            return androidx.activity.i_2.b(key, extras);
        }
        Parcelable parcelable = extras.getParcelable(key);
        if (RouterData.class.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    // Last element of the progression from start to end with the given step.
    public static final int alignToStep(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int diff = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                return end - (diff < 0 ? diff + step : diff);
            }
        } else {
            if (step >= 0) {
                Logger.e("Step is zero.");
                return 0;
            }
            if (start > end) {
                int negatedStep = -step;
                int startMod = start % negatedStep;
                int startRem = startMod < 0 ? startMod + negatedStep : startMod;
                int endMod = end % negatedStep;
                int diff = (startRem - (endMod < 0 ? endMod + negatedStep : endMod)) % negatedStep;
                return (diff < 0 ? diff + negatedStep : diff) + end;
            }
        }
        return end;
    }

    /**
     * 0 when no purchase has been saved for the product.
     */
    public static long getPurchaseLastTime(String productId) {
        return AppUtils.getLong2("purchase_information_last_time_" + productId.toLowerCase(), 0L);
    }

    /**
     * Only the enabled flag is read from preferences, defaulting to false. The key is not
     * per-login.
     */
    public static TrackerCategory createRouter(int id, String defaultName) {
        String key = "router_".concat(KeyBuilder.indexKey(id));
        boolean enabled = AppUtils.getBoolean2(key, false);
        TrackerCategory router = new TrackerCategory();
        router.id = id;
        router.name = defaultName;
        router.enabled = enabled;
        return router;
    }

    public static String getTestUrl() {
        return AppUtils.getString3("test_url", null);
    }

    /**
     * Overwrites the single stored entry, so a new version restarts its count at 1.
     */
    public static void incrementSkipUpdateVersion(String versionName) {
        int count = getSkipUpdateCount(versionName) + 1;
        AppUtils.putString("last_skip_update_version", versionName + ":::" + count);
    }

    public static boolean isKillSwitchEnabled() {
        return AppUtils.getBoolean2(loginKey("kill_switch_enable"), false);
    }

    /**
     * Requires both the enabled and the primed flag.
     */
    public static boolean isKillSwitchActive() {
        return isKillSwitchEnabled() && AppUtils.getBoolean2(loginKey("kill_switch_primed"), false);
    }

    public static boolean isPerAppEnabled() {
        return AppUtils.getBoolean2(loginKey("per_app_enable"), false);
    }

    public static boolean isResidentialSelected() {
        return AppUtils.getBoolean2(loginKey("residential_selected"), false);
    }

    // Base-2 logarithm of x; x must be a power of two.
    public static int log2Ceil(int x) {
        RoundingMode roundingMode = RoundingMode.UNNECESSARY;
        if (x > 0) {
            int one = 1;
            switch (roundingMode) {
                case UNNECESSARY:
                    // (x - 1) & x is zero only for powers of two.
                    if (((x > 0 ? 1 : 0) & ((x - 1 & x) != 0 ? 0 : one)) == 0) {
                        throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                    }
                    break;
                case DOWN:
                case FLOOR:
                    break;
                case UP:
                case CEILING:
                    return 32 - Integer.numberOfLeadingZeros(x - 1);
                case HALF_DOWN:
                case HALF_UP:
                case HALF_EVEN:
                    {
                        int leadingZeros = Integer.numberOfLeadingZeros(x);
                        return 31 - leadingZeros + (~~((-1257966797 >>> leadingZeros) - x) >>> 31);
                    }
                default:
                    throw new AssertionError();
            }
            return 31 - Integer.numberOfLeadingZeros(x);
        }
        Logger.e(ChipStateNames.format(x, "x (", ") must be > 0"));
        return 0;
    }

    /**
     * A GONE view (visibility 8) is measured at 0x0. Sizes are logged before and after measuring.
     */
    public static void measureView(View view, int width, int height, int widthMode, int heightMode) {
        LayoutLog.logSize("\tdesired (w,h)", view.getMeasuredWidth(), view.getMeasuredHeight());
        if (view.getVisibility() == 8) {
            width = 0;
            height = 0;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        LayoutLog.logSize("\tactual (w,h)", view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static void measureViewUnspecified(View view, int width, int height) {
        // Integer.MIN_VALUE is the bit pattern of MeasureSpec.AT_MOST, so both sizes act as upper
        // bounds.
        measureView(view, width, height, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Per-login keys are removed before "username", because loginKey builds a different prefix
     * once the username is gone.
     */
    public static synchronized void logout() {
        sessionGeneration += 1L;
        AppUtils.removeList(loginKey("data"));
        AppUtils.removeList(loginKey("residential_traffic_v1"));
        CredentialStore.clear();
        AppUtils.removeList("username");
        AppUtils.removeList("password");
        AppUtils.removeList("is_login_mode");
        AppUtils.removeList(loginKey("data"));
    }

    /**
     * The plain preference is removed only when storePassword reports success.
     */
    public static synchronized void invalidatePasswordIfInvalid(String value) {
        sessionGeneration++;
        if (CredentialStore.storePassword(value)) {
            AppUtils.removeList("password");
        }
    }
}
