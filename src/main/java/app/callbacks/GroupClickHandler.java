/*
 * Holds one final reference and is passed as the owner of a view type 0 MultiRowAdapter; it has no
 * behaviour of its own.
 */
package app.callbacks;

/**
 * Owner of the rows of the group popup (MultiRowAdapter view type 0): target is the popup's
 * ArgCallback, whose target is the MainActivity a tapped group is reported to.
 */
public final class GroupClickHandler {
    public final Object target;

    public GroupClickHandler(Object target) {
        this.target = target;
    }
}
