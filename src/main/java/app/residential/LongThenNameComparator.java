/*
 * Compares objects through caller-supplied key functions, so one class serves any element type;
 * both functions are called on every comparison and nothing is cached.
 */
package app.residential;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/** Orders by the number first and by the name, ignoring case, on ties. */
public final class LongThenNameComparator<T> implements Comparator<T> {
    public final ToLongFunction<T> longKey;
    public final Function<T, String> nameKey;

    public LongThenNameComparator(ToLongFunction<T> longKey, Function<T, String> nameKey) {
        this.longKey = longKey;
        this.nameKey = nameKey;
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Long.compare avoids the overflow a subtraction could give. With keys 3 and 3 and names
        // "b" and "A", the tie falls to the names and "A" sorts first.
        int primary = Long.compare(longKey.applyAsLong(lhs), longKey.applyAsLong(rhs));
        if (primary != 0) return primary;
        return nameKey.apply(lhs).compareToIgnoreCase(nameKey.apply(rhs));
    }
}
