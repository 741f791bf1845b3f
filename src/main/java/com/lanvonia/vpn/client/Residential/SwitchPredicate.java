package com.lanvonia.vpn.client.Residential;

import j$.util.Objects;
import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

import app.residential.VpnLocation;
import server.ServerEntry;

/**
 * kind 0 keeps locations with a non-negative sortKey, kind 1 matches the string "flag", and any
 * other kind keeps non-null ServerEntry values.
 */
public final class SwitchPredicate implements Predicate {
    public final int kind;

    public SwitchPredicate(int kind) {
        this.kind = kind;
    }

    /**
     * and, or and negate use the default Predicate combinators for every kind.
     */
    public Predicate and(Predicate other) {
        int i = this.kind;
        return Predicate$_CC.$default$and(this, other);
    }

    public Predicate negate() {
        switch (this.kind) {
            case 0:
                return Predicate$_CC.$default$negate(this);
            case 1:
                return Predicate$_CC.$default$negate(this);
            default:
                return Predicate$_CC.$default$negate(this);
        }
    }

    public Predicate or(Predicate other) {
        int i = this.kind;
        return Predicate$_CC.$default$or(this, other);
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((VpnLocation) obj).sortKey >= 0;
            case 1:
                return "flag".equals(obj);
            default:
                return Objects.nonNull((ServerEntry) obj);
        }
    }
}
