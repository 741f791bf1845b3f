// Holds the library members of app.core.AppHelpers moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by the moved members
import android.view.View;

import androidx.cardview.widget.CardView;
import app.messaging.StartupTask;
import app.probe.ChipStateNames;
import app.logging.Logger;
import app.validation.ArgChecks;
import app.ui.LayoutLog;
import app.dns.StateChecks;
import app.card.CardBackground;
import app.card.CardDefaults;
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
import com.google.android.gms.internal.play_billing.w3_2;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// updateCardPadding (CardView shadow padding)
    // Applies the padding to the card background and recomputes the shadow padding of the card.
    public static void updateCardPadding(CardHost host, float padding) {
        // Both casts throw ClassCastException unless host holds a CardBackground and a CardView.
        CardBackground background = (CardBackground) host.background;
        CardView cardView = (CardView) host.cardView;
        // The two flags are read from the CardView on every call, so the background copies the
        // view's current settings rather than keeping its own.
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // Bounds are rebuilt and the card redrawn only when one of the three values changed, not
        // on every call.
        if (padding != background.padding || background.useCompatPadding != useCompatPadding || background.preventCornerOverlap != preventCornerOverlap) {
            background.padding = padding;
            background.useCompatPadding = useCompatPadding;
            background.preventCornerOverlap = preventCornerOverlap;
            // The bounds are rebuilt before invalidateSelf, so the redraw it requests uses the new
            // padding and flags.
            background.updateBounds(null);
            background.invalidateSelf();
        }
        // Without compat padding the card reserves no room for a shadow.
        if (!cardView.getUseCompatPadding()) {
            host.setShadowPadding(0, 0, 0, 0);
            return;
        }
        // This is read back from the background, which at this point holds the padding just
        // stored, together with its corner radius.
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
        // Vertical padding uses 1.5 times the padding, and the same corner term is added unscaled
        // when overlap prevention is on.
        int verticalPadding = (int) Math.ceil(cardView.getPreventCornerOverlap() ? (float) ((1.0 - CardDefaults.cornerCos) * radius + currentPadding * 1.5F) : currentPadding * 1.5F);
        // Left and right get the horizontal value, and top and bottom get the vertical one.
        host.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

// requireExactArgCount (GMS measurement script engine)
    /**
     * Returns silently on an exact match and otherwise hands the counts and message text to
     * ArgChecks.failArgCount.
     */
    public static void requireExactArgCount(String methodName, int expectedCount, List list) {
        // Only an exact size passes, so with expectedCount 0 an empty list returns at once.
        if (list.size() == expectedCount) {
            return;
        }
        // Each of the three checks passes its own message fragment, so the failure names which
        // rule was broken.
        ArgChecks.failArgCount(expectedCount, list.size(), methodName, " operation requires ");
    }

// compareAndSetLoop (play_billing future)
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
        // Reaching this line means another thread stored a different value first, and value was
        // never written.
        return false;
    }

// requireMinArgCount / requireMaxArgCount (GMS measurement script engine)
    public static void requireMinArgCount(String methodName, int expectedCount, List list) {
        // Equal counts pass, and only a shorter list fails.
        if (list.size() >= expectedCount) {
            return;
        }
        ArgChecks.failArgCount(expectedCount, list.size(), methodName, " operation requires at least ");
    }

    public static void requireMaxArgCount(String methodName, int expectedCount, ArrayList list) {
        // Equal counts pass, and only a longer list fails. For example, "at most 2" with 3
        // arguments fails with expected 2 and actual 3.
        if (list.size() <= expectedCount) {
            return;
        }
        ArgChecks.failArgCount(expectedCount, list.size(), methodName, " operation requires at most ");
    }

// isIntegerNumber / commandForId / valuesEqual / toInt32 / truncateDouble / toJavaObject / toJavaMap / incrementInstructionCounter (GMS measurement script engine)
    /**
     * True only for a non-null value whose f() is not NaN, not negative and whole. 3.0 passes; 2.5
     * and -1.0 fail. Positive infinity passes because floor returns it unchanged.
     */
    public static boolean isIntegerNumber(n_2 numberValue) {
        if (numberValue == null) {
            return false;
        }
        // Double.equals compares bit patterns. -0.0 still passes, because the < 0 test is false
        // for it and floor returns -0.0 unchanged.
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
        // Comparing classes first lets each branch below assume both values share one type, so a
        // subclass and its parent never match. getClass needs both arguments to be non-null.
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
        // Double.equals compares bits, so 0.0 and -0.0 count as unequal here.
        return first.f().equals(second.f());
    }

    // Truncates toward zero and wraps modulo 2^32.
    public static int toInt32(double doubleValue) {
        // The zero test also catches -0.0. Examples: 3.7 gives 3 and -3.7 gives -3. 4294967297.0
        // gives 1, and 2147483648.0 wraps to -2147483648 in the final int cast.
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue) || doubleValue == 0.0d) {
            return 0;
        }
        // The magnitude is floored before the sign is applied, so truncation goes toward zero. The
        // remainder keeps that sign, and the cast to int keeps the low 32 bits. For example,
        // -4294967297.0 gives -1.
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
        // Zero and NaN have already returned, so signum is +1 or -1 here. For example, 7.9 gives
        // 7.0.
        return Math.floor(Math.abs(value)) * Math.signum(value);
    }

    /**
     * Converts recursively: n_2.c becomes null and n_2.b becomes "". k_2 becomes a HashMap and d_2
     * an ArrayList. Anything else becomes f(), or o() when f() is NaN. Null results are dropped,
     * so lists can come back shorter than the source.
     */
    public static Object toJavaObject(n_2 object) {
        int index;
        // The two n_2 constants are matched by equals before any type test, so they map to null
        // and "" ahead of the k_2 and d_2 branches.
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
                // Each element goes through a recursive call, so nested lists and maps become
                // nested ArrayLists and HashMaps. For example, a list holding n_2.c and 1.0 comes
                // back as [1.0].
                Object javaObject = toJavaObject(listValue.t(intValue));
                if (javaObject != null) {
                    arrayList.add(javaObject);
                }
                intValue = index;
            }
            return arrayList;
        }
        // f() is tried first, and o() is used only when f() is NaN.
        if (!object.f().isNaN()) {
            return object.f();
        }
        return object.o();
    }

    /**
     * Keys whose values convert to null are left out of the map rather than stored with a null
     * value.
     */
    public static HashMap toJavaMap(k_2 mapValue) {
        HashMap javaMap = new HashMap();
        // Iterates over a copy of the key set, so changes to mapValue.l during the walk cannot
        // disturb the iterator.
        Iterator it = new ArrayList(mapValue.l.keySet()).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // h(str) fetches each value, and toJavaObject converts it, recursing into nested maps
            // and lists.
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
        // The stored counter goes through toInt32 after adding one, so a NaN counter gives 0. For
        // example, 999999 becomes 1000000 and is stored, while 1000000 gives 1000001 and is
        // reported instead.
        int count = toInt32(startupTask.lookup("runtime.counter").f() + 1.0d);
        if (count <= 1000000) {
            startupTask.assign("runtime.counter", new g_2(Double.valueOf(count)));
            return;
        }
        StateChecks.report("Instructions allowed exceeded");
    }

// ceilDiv (int math)
    /**
     * Integer division rounded toward positive infinity. Examples: 7/2 gives 4, -7/2 gives -3 and
     * 7/-2 gives -3. Division by zero throws ArithmeticException. MIN_VALUE / -1 wraps to
     * MIN_VALUE, as Java division does.
     */
    public static int ceilDiv(int p, int q) {
        // Rounding is fixed to CEILING, and the switch below picks the adjustment for that mode.
        RoundingMode roundingMode = RoundingMode.CEILING;
        Objects.requireNonNull(roundingMode);
        if (q == 0) {
            throw new ArithmeticException("/ by zero");
        }
        // Java division truncates toward zero, so rem takes the sign of p.
        int div = p / q;
        // rem is nonzero only when the division was inexact, and an exact quotient returns div
        // unchanged.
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
                    // One is added only when the true quotient is positive, because truncation
                    // already rounded a negative quotient up. For example, 7/2 has div 3 and
                    // signum 1, giving 4, while -7/2 has div -3 and signum -1, giving -3.
                    if (signum > 0) {
                        break;
                    }
                    return div;
                case HALF_DOWN:
                case HALF_UP:
                case HALF_EVEN:
                    {
                        int absRem = Math.abs(rem);
                        // This compares rem with half of |q| without dividing. The result is
                        // negative below half, zero at exactly half and positive above.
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
            // This moves div one step away from zero, in the direction of the quotient's sign.
            return div + signum;
        }
        return div;
    }

// alignToStep (progression last element)
    // Last element of the progression from start to end with the given step.
    public static final int alignToStep(int start, int end, int step) {
        // End is moved down by the difference between end and start modulo step, so the result
        // lands on start plus a multiple of step. For example, start 0, end 10 and step 3 give
        // endRem 1, startRem 0 and diff 1, so the result is 9.
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                // Java's % keeps the dividend's sign, so a negative remainder is shifted by step
                // into the range 0 to step-1. For example, -4 % 3 is -1, which becomes 2.
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int diff = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                return end - (diff < 0 ? diff + step : diff);
            }
        } else {
            if (step >= 0) {
                // A zero step is logged and gives 0 instead of throwing.
                Logger.e("Step is zero.");
                return 0;
            }
            // This mirrors the positive case with the step negated, moving up from end. For
            // example, start 10, end 0 and step -3 give startRem 1, endRem 0 and diff 1, so the
            // result is 1, the last value of 10, 7, 4, 1.
            if (start > end) {
                int negatedStep = -step;
                int startMod = start % negatedStep;
                int startRem = startMod < 0 ? startMod + negatedStep : startMod;
                int endMod = end % negatedStep;
                int diff = (startRem - (endMod < 0 ? endMod + negatedStep : endMod)) % negatedStep;
                return (diff < 0 ? diff + negatedStep : diff) + end;
            }
        }
        // When the range is empty in the step's direction, end comes back unchanged.
        return end;
    }

// log2Ceil (int math)
    // Base-2 logarithm of x; x must be a power of two.
    public static int log2Ceil(int x) {
        // The mode is fixed to UNNECESSARY, so a value that is not a power of two throws, and a
        // power of two falls through to the floor formula. For example, 8 gives 3, while 6 throws
        // ArithmeticException.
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
            // 31 minus the number of leading zeros is the index of the highest set bit. For x = 8,
            // that is 31 - 28 = 3.
            return 31 - Integer.numberOfLeadingZeros(x);
        }
        // Zero or a negative x is logged and gives 0 rather than throwing.
        Logger.e(ChipStateNames.format(x, "x (", ") must be > 0"));
        return 0;
    }

// measureView / measureViewUnspecified (layout measuring)
    /**
     * A GONE view (visibility 8) is measured at 0x0. Sizes are logged before and after measuring.
     */
    public static void measureView(View view, int width, int height, int widthMode, int heightMode) {
        // This is logged before measure, so it shows the size left by the previous measure pass.
        LayoutLog.logSize("\tdesired (w,h)", view.getMeasuredWidth(), view.getMeasuredHeight());
        if (view.getVisibility() == 8) {
            width = 0;
            height = 0;
        }
        // makeMeasureSpec packs each size with its mode, so the caller's mode constants pass
        // straight through to measure.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        LayoutLog.logSize("\tactual (w,h)", view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static void measureViewUnspecified(View view, int width, int height) {
        // Integer.MIN_VALUE is the bit pattern of MeasureSpec.AT_MOST, so both sizes act as upper
        // bounds.
        measureView(view, width, height, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

