package app.adapters;

import j$.util.Objects;
import j$.util.function.BiPredicate$_CC;

import java.util.function.BiPredicate;

/**
 * Kind 0 compares ServerItems by ping, flagged, name and url only; key, load, country, selected
 * and enabled are ignored. Every other kind compares LocationItems.
 */
public final class ItemPredicate implements BiPredicate {
    public final int kind;

    public ItemPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public BiPredicate and(BiPredicate biPredicate) {
        // All kinds use the default composition; the branches are identical.
        switch (this.kind) {
            case 0:
                return BiPredicate$_CC.$default$and(this, biPredicate);
            case 1:
                return BiPredicate$_CC.$default$and(this, biPredicate);
            case 2:
                return BiPredicate$_CC.$default$and(this, biPredicate);
            default:
                return BiPredicate$_CC.$default$and(this, biPredicate);
        }
    }

    @Override
    public BiPredicate negate() {
        switch (kind) {
            case 0:
                return BiPredicate$_CC.$default$negate(this);
            case 1:
                return BiPredicate$_CC.$default$negate(this);
            case 2:
                return BiPredicate$_CC.$default$negate(this);
            default:
                return BiPredicate$_CC.$default$negate(this);
        }
    }

    @Override
    public BiPredicate or(BiPredicate biPredicate) {
        switch (this.kind) {
            case 0:
                return BiPredicate$_CC.$default$or(this, biPredicate);
            case 1:
                return BiPredicate$_CC.$default$or(this, biPredicate);
            case 2:
                return BiPredicate$_CC.$default$or(this, biPredicate);
            default:
                return BiPredicate$_CC.$default$or(this, biPredicate);
        }
    }

    @Override
    public final boolean test(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                ServerItem serverItem = (ServerItem) obj;
                ServerItem serverItem2 = (ServerItem) obj2;
                // A null second item gives false, but the first must be non-null or requireNonNull
                // throws NullPointerException.
                if (serverItem2 == null) {
                    Objects.requireNonNull(serverItem);
                    break;
                } else {
                    return serverItem.ping == serverItem2.ping && serverItem.flagged == serverItem2.flagged && Objects.equals(serverItem.name, serverItem2.name) && Objects.equals(serverItem.url, serverItem2.url);
                }
            default:
                // Kinds 1, 2 and above all cast to LocationItem, so passing ServerItems here
                // throws ClassCastException.
                return ((LocationItem) obj).isSameContent((LocationItem) obj2);
        }
        return false;
    }
}
