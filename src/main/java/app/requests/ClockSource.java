/*
 * Bundles the sheet, the item and the kind for the step that follows email entry; the
 * constructor's fourth argument is not stored.
 */
package app.requests;

/**
 * What PurchaseEmailSheet continues with once an email is typed. payload is the PurchaseSheet;
 * target is the Purchase to validate for kind 16, the product to buy for kind 17.
 */
public final class ClockSource {
    public final Object payload;
    public final Object target;
    public final int kind;

    public ClockSource(Object payload, Object target, int kind, boolean unused) {
        this.payload = payload;
        this.target = target;
        this.kind = kind;
    }
}
