/*
 * Supplies session settings read once from the application's manifest meta-data. The constructor
 * loads the meta-data bundle and uses an empty one when there is none. Each getter returns null
 * when its key is absent, so a caller can tell "not configured" apart from a real value.
 * fetchConfigs does no work and returns Unit at once, because these values come only from the
 * manifest.
 */
package app.session;

import android.content.Context;
import android.os.Bundle;

import conversions.DurationConversions;
import coroutines.Continuation;
import runtime.Unit;
import time.Duration;
import time.DurationUnit;

public final class ManifestSessionConfigProvider implements SessionConfigProvider {
    public final Bundle metaData;

    public ManifestSessionConfigProvider(Context context) {
        try {
            context.getClass();
            // Flag 128 is PackageManager.GET_META_DATA; without it the metaData field would not be
            // filled in.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            this.metaData = bundle == null ? Bundle.EMPTY : bundle;
        } catch (Throwable th) {
            // Failures such as NameNotFoundException are rethrown unchecked, so construction fails
            // instead of going on with no settings.
            throw sneakyThrow(th);
        }
    }

    @Override // app.session.SessionConfigProvider
    public final Object fetchConfigs(Continuation continuation) {
        return Unit.INSTANCE;
    }

    @Override // app.session.SessionConfigProvider
    public final Boolean isSessionEnabled() {
        Bundle bundle = this.metaData;
        if (bundle.containsKey("firebase_sessions_enabled")) {
            // containsKey is checked first because getBoolean returns false for a missing key,
            // which could not be told apart from an explicit false.
            return Boolean.valueOf(bundle.getBoolean("firebase_sessions_enabled"));
        }
        return null;
    }

    @Override // app.session.SessionConfigProvider
    public final Double getSamplingRate() {
        Bundle bundle = this.metaData;
        if (bundle.containsKey("firebase_sessions_sampling_rate")) {
            // getDouble would return 0.0 for a missing key, so the key check keeps "absent" as
            // null.
            return Double.valueOf(bundle.getDouble("firebase_sessions_sampling_rate"));
        }
        return null;
    }

    @Override // app.session.SessionConfigProvider
    public final Duration getRestartTimeout() {
        Bundle bundle = this.metaData;
        if (bundle.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The stored integer is read as seconds, so 1800 becomes a 30-minute Duration.
            return new Duration(DurationConversions.toDuration(bundle.getInt("firebase_sessions_sessions_restart_timeout"), DurationUnit.SECONDS));
        }
        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
