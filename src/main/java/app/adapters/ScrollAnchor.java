/*
 * Records a scroll position as an adapter position, an offset from it and an item id, all fixed at
 * construction.
 */
package app.adapters;

public final class ScrollAnchor {
    public final long id;
    public final int position;
    public final int offset;

    /**
     * Argument order is (position, offset, id), unlike the field order.
     */
    public ScrollAnchor(int position, int offset, long id) {
        this.id = id;
        this.position = position;
        this.offset = offset;
    }
}
