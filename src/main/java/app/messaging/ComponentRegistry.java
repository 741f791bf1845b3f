/*
 * Builds the static registry once, at class load, from three class-keyed entries and a second map
 * that starts and stays empty.
 */
package app.messaging;

import java.util.HashMap;

public abstract class ComponentRegistry {
    public static final m8.d_2 registry;

    static {
        HashMap hashMap = new HashMap();
        HashMap hashMap2 = new HashMap();
        hashMap.put(ComponentRegistry.class, c_2.a);
        // hashMap2 never receives a put, so these removals leave it empty.
        hashMap2.remove(ComponentRegistry.class);
        hashMap.put(c9.e_2.class, b_2.a);
        hashMap2.remove(c9.e_2.class);
        hashMap.put(c9.d_2.class, a_2.a);
        hashMap2.remove(c9.d_2.class);
        registry = new m8.d_2(new HashMap(hashMap), new HashMap(hashMap2), b8.g_2.a, 4);
    }
}
