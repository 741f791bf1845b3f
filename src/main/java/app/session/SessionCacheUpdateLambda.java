/*
 * A suspending edit block that writes one key into a MutablePreferences and then passes the edited
 * preferences to a SessionConfigCache. A non-null value is stored under the key, and a null value
 * removes the key instead. create copies the captured key, value and cache into a new instance
 * bound to the preferences argument, and invoke runs that instance at once.
 */
package app.session;

import coroutines.Continuation;
import functions.Function2;
import preferences.MutablePreferences;
import preferences.PreferenceKey;
import results.ResultChecks;
import runtime.Unit;
import suspension.SuspendLambda;

public final class SessionCacheUpdateLambda extends SuspendLambda implements Function2 {
    public final PreferenceKey $key;
    public final Object $value;
    public Object L$0;
    public final SessionConfigCache this$0;

    public SessionCacheUpdateLambda(Object obj, PreferenceKey preferenceKey, SessionConfigCache sessionConfigCache, Continuation continuation) {
        super(2, continuation);
        this.$value = obj;
        this.$key = preferenceKey;
        this.this$0 = sessionConfigCache;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        SessionCacheUpdateLambda sessionCacheUpdateLambda = new SessionCacheUpdateLambda(this.$value, this.$key, this.this$0, continuation);
        sessionCacheUpdateLambda.L$0 = obj;
        return sessionCacheUpdateLambda;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the resumption carries a failure it is rethrown here, before any preference is
        // touched.
        ResultChecks.throwOnFailure(obj);
        MutablePreferences mutablePreferences = (MutablePreferences) this.L$0;
        Object obj2 = this.$value;
        if (obj2 != null) {
            mutablePreferences.getClass();
            PreferenceKey preferenceKey = this.$key;
            preferenceKey.getClass();
            mutablePreferences.set(preferenceKey, obj2);
        } else {
            mutablePreferences.getClass();
            PreferenceKey preferenceKey2 = this.$key;
            preferenceKey2.getClass();
            // Removal edits preferencesMap directly rather than through a setter, so
            // checkNotFrozen is called first.
            mutablePreferences.checkNotFrozen();
            mutablePreferences.preferencesMap.remove(preferenceKey2);
        }
        // This runs after both a set and a removal, so the cache receives the edited preferences
        // either way.
        SessionConfigCache.applyPreferences(this.this$0, mutablePreferences);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The preferences argument arrives first and the continuation second, which is the reverse
        // of create's parameter order.
        return ((SessionCacheUpdateLambda) create((Continuation) obj2, (MutablePreferences) obj)).invokeSuspend(Unit.INSTANCE);
    }
}
