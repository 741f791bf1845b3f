/*
 * Tests whether two list entries show the same data, with the comparison chosen by kind: kind 0
 * compares two ServerItems field by field, and any other kind defers to
 * LocationItem.isSameContent. The and, negate and or overrides return the BiPredicate default
 * composition for every kind.
 */
package app.adapters;

import java.util.Objects;

import java.util.function.BiPredicate;

/**
 * Kind 0 compares ServerItems by ping, flagged, name and bestServerId only; key, generation, country, selected
 * and enabled are ignored. Every other kind compares LocationItems.
 */
public final class ItemPredicate implements BiPredicate {
    /**
     * Fixed at construction; 0 selects the ServerItem branch of test, and any other value selects
     * the LocationItem one.
     */
    public final int kind;

    public ItemPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public BiPredicate and(BiPredicate biPredicate) {
        switch (this.kind) {
            case 0:
                return BiPredicate.super.and(biPredicate);
            case 1:
                return BiPredicate.super.and(biPredicate);
            case 2:
                return BiPredicate.super.and(biPredicate);
            default:
                return BiPredicate.super.and(biPredicate);
        }
    }

    @Override
    public BiPredicate negate() {
        switch (kind) {
            case 0:
                return BiPredicate.super.negate();
            case 1:
                return BiPredicate.super.negate();
            case 2:
                return BiPredicate.super.negate();
            default:
                return BiPredicate.super.negate();
        }
    }

    @Override
    public BiPredicate or(BiPredicate biPredicate) {
        switch (this.kind) {
            case 0:
                return BiPredicate.super.or(biPredicate);
            case 1:
                return BiPredicate.super.or(biPredicate);
            case 2:
                return BiPredicate.super.or(biPredicate);
            default:
                return BiPredicate.super.or(biPredicate);
        }
    }

    @Override
    public final boolean test(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                ServerItem serverItem = (ServerItem) obj;
                ServerItem serverItem2 = (ServerItem) obj2;
                // With a null second item the result is false, but requireNonNull first throws
                // NullPointerException if the first item is null too.
                if (serverItem2 == null) {
                    Objects.requireNonNull(serverItem);
                    break;
                } else {
                    // Items that differ only in selected or generation pass here, although
                    // ServerItem.equals tells them apart; for example, the same server at ping
                    // 120, once selected and once not, gives true.
                    return serverItem.ping == serverItem2.ping && serverItem.flagged == serverItem2.flagged && Objects.equals(serverItem.name, serverItem2.name) && Objects.equals(serverItem.bestServerId, serverItem2.bestServerId);
                }
            default:
                return ((LocationItem) obj).isSameContent((LocationItem) obj2);
        }
        return false;
    }
}
