package app.adapters;

public final class StableKey {
    public final long id;
    public final int group;
    public final int slot;

    /**
     * Argument order is (group, slot, id), unlike the field order.
     */
    public StableKey(int i, int i2, long j) {
        this.id = j;
        this.group = i;
        this.slot = i2;
    }
}
