/*
 * Predicate whose test depends on kind: kind 0 keeps VpnLocation values with a non-negative
 * sortKey, kind 1 matches only the string "flag", and any other kind accepts any non-null
 * ServerEndpoint.
 */
package com.lanvonia.vpn.client.Residential;

import java.util.Objects;

import java.util.function.Predicate;

import app.residential.VpnLocation;
import app.model.ServerEndpoint;

public final class SwitchPredicate implements Predicate {
    public final int kind;

    public SwitchPredicate(int kind) {
        this.kind = kind;
    }

    public Predicate and(Predicate other) {
        return Predicate.super.and(other);
    }

    /**
     * Every kind negates through the interface default, just as and and or do.
     */
    public Predicate negate() {
        switch (this.kind) {
            case 0:
                return Predicate.super.negate();
            case 1:
                return Predicate.super.negate();
            default:
                return Predicate.super.negate();
        }
    }

    public Predicate or(Predicate other) {
        return Predicate.super.or(other);
    }

    @Override
    public final boolean test(Object obj) {
        // Kind 0 throws NullPointerException for null and ClassCastException for other types,
        // while kind 1 accepts any object.
        switch (this.kind) {
            case 0:
                return ((VpnLocation) obj).sortKey >= 0;
            case 1:
                return "flag".equals(obj);
            default:
                return Objects.nonNull((ServerEndpoint) obj);
        }
    }
}
