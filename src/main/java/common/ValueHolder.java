package common;

/**
 * Three values handed back together; kind tells which producer built it (21: a parsed WireGuard
 * link as config, config JSON and local address).
 */
public final class ValueHolder {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public ValueHolder(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
}
