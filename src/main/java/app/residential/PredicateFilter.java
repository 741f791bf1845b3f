/*
 * A Predicate over VpnLocation values that matches by id, with kind choosing what to compare
 * against. Kind 0 compares against a ResidentialLocationsController's current selectedId. Any
 * other kind compares against the id of one fixed VpnLocation. The controller uses it in stream
 * noneMatch checks to test whether a location is still present in a list. The and, negate and or
 * overrides use the interface defaults for every kind.
 */
package app.residential;


import java.util.function.Predicate;

public final class PredicateFilter implements Predicate {
    public final int kind;
    public final Object target;

    public PredicateFilter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.util.function.Predicate
    public Predicate and(Predicate predicate) {
        switch (this.kind) {
            case 0:
                return Predicate.super.and(predicate);
            default:
                return Predicate.super.and(predicate);
        }
    }

    @Override // java.util.function.Predicate
    public Predicate negate() {
        switch (this.kind) {
            case 0:
                return Predicate.super.negate();
            default:
                return Predicate.super.negate();
        }
    }

    @Override // java.util.function.Predicate
    public Predicate or(Predicate predicate) {
        switch (this.kind) {
            case 0:
                return Predicate.super.or(predicate);
            default:
                return Predicate.super.or(predicate);
        }
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                ResidentialLocationsController residentialLocationsController = (ResidentialLocationsController) this.target;
                VpnLocation vpnLocation = (VpnLocation) obj;
                residentialLocationsController.getClass();
                // equals is called on the location's id. A null selectedId gives false for every
                // location, so with no selection noneMatch is true and the selection stays null.
                return vpnLocation.id.equals(residentialLocationsController.selectedId);
            default:
                VpnLocation vpnLocation2 = (VpnLocation) obj;
                VpnLocation vpnLocation3 = (VpnLocation) this.target;
                vpnLocation2.getClass();
                // Only ids are compared, so two different VpnLocation objects with the same id
                // count as a match.
                return vpnLocation2.id.equals(vpnLocation3.id);
        }
    }
}
