/*
 * Holds a kind and a target object that are fixed at construction, with no behaviour of its own.
 */
package app.events;

/**
 * Kind 25: the group callback of MainActivity's CountryPopup, which hands it to its rows inside a
 * GroupClickHandler; target is the MainActivity a picked group is reported to (GroupViewHolder).
 */
public final class ArgCallback {
    public final int kind;
    public final Object target;

    public ArgCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
