/*
 * Wraps a Bundle as a Parcelable. getMetadata builds an h from the bundle lazily and caches it,
 * and only when d9.c_2.C accepts the bundle. writeToParcel writes only the bundle, never the
 * cached metadata.
 */
package app.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class MetadataParcelable extends p4.a_2 {
    public static final Parcelable.Creator<MetadataParcelable> CREATOR = new a2.a_2(17);

    public final Bundle bundle;
    public h metadata;

    public MetadataParcelable(Bundle source) {
        this.bundle = source;
    }

    /**
     * When the check fails, null is returned and the check runs again on the next call.
     */
    public final h getMetadata() {
        if (this.metadata == null) {
            Bundle bundle = this.bundle;
            if (d9.c_2.C(bundle)) {
                this.metadata = new h(new d9.c_2(bundle));
            }
        }
        return this.metadata;
    }

    @Override
    public final void writeToParcel(Parcel target, int source) {
        int start = x6.n_2.u(target, 20293);

        // The bundle goes in as field 2.
        x6.n_2.m(target, 2, this.bundle);

        x6.n_2.w(target, start);
    }
}
