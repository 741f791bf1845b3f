/*
 * Copies each key/value pair it is given into Crashlytics as a custom key with a "vpn_" prefix,
 * for use with Map.forEach-style iteration over string fields.
 */
package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import j$.util.function.BiConsumer$_CC;

import java.util.function.BiConsumer;

public final class VpnKeyConsumer implements BiConsumer {
    public final FirebaseCrashlytics crashlytics;
    public final int mode;

    public VpnKeyConsumer(FirebaseCrashlytics crashlytics, int mode) {
        this.mode = mode;
        this.crashlytics = crashlytics;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object key, Object value) {
        // Both arguments are cast to String, so a non-String key or value throws
        // ClassCastException.
        String keyName = (String) key;
        String keyValue = (String) value;
        String key2;
        FirebaseCrashlytics client;
        // Both branches prefix the key the same way: "phase" becomes "vpn_phase".
        switch (this.mode) {
            case 0:
                client = this.crashlytics;
                key2 = "vpn_" + keyName;
                break;
            default:
                client = this.crashlytics;
                key2 = "vpn_" + keyName;
                break;
        }
        client.setCustomKey(key2, keyValue);
    }

    @Override // java.util.function.BiConsumer
    public BiConsumer andThen(BiConsumer biConsumer) {
        switch (this.mode) {
            default:
                // Composition uses the default BiConsumer chaining: this consumer runs first, then
                // the given one.
                return BiConsumer$_CC.$default$andThen(this, biConsumer);
        }
    }
}
