package inject.memo;

import app.inject.Provider;

/**
 * Wraps a {@link Provider} and memoizes (aka "caches") the returned instance.
 */
public final class MemoizedProvider<T> implements Provider<T>
{
    /**
     * Sentinel distinct from every value the delegate can return, so a null result is cached like
     * any other.
     */
    public static final Object UNINITIALIZED = new Object();

    public volatile Provider<T> delegate;

    public volatile Object value;

    @SuppressWarnings("unchecked")
    public static <P> Provider<P> of(Provider<P> delegate)
    {
        // Wrapping again would only add a second lock and cache around the same instance.
        if (delegate instanceof MemoizedProvider) {
            // Avoids memoizing a MemoizedProvider.
            return delegate;
        }
        MemoizedProvider<P> memoizedProvider =
                new MemoizedProvider<P>();
        // A new instance starts with value null, which get() would return as if cached, so the
        // sentinel must be stored before the instance is handed out.
        memoizedProvider.value = UNINITIALIZED;
        memoizedProvider.delegate = delegate;
        return memoizedProvider;
    }

    @SuppressWarnings("DoubleCheckedLocking")
    @Override
    public T get()
    {
        // The volatile read lets later calls skip the lock once a value is stored.
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // A recursive call may already have stored an instance.
                    Object current = value;
                    // Compared by identity: a recursive call that stored the same instance is
                    // accepted.
                    if (current != UNINITIALIZED && current != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                                + current + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    value = result;
                    // Null out the reference to the provider. We are never going to need it again,
                    // so we can make it eligible for GC.
                    delegate = null;
                }
            }
        }
        return (T)result;
    }
}
