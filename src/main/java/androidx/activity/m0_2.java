/*
 * Immutable pair of two int values; the Marker argument is not stored.
 */
package androidx.activity;

import functions.Marker;

public final class m0_2 {
    public final int a;
    public final int b;

    public m0_2(int f, int s, Marker yeni) {
        this.a = f;
        this.b = s;
    }
}
