package inject.scope;

import app.factory.Factory;
import app.inject.Provider;

/** Wraps {@link Provider} instances and caches (aka "memoizes") the returned instance */
public final class SingleCheckProvider<T> implements Provider<T>, Factory<T>
{
    public static final Object UNINITIALIZED = new Object();

    /**
     * Starts uninitialized here, so instances from the constructor or from of() both call the
     * delegate once.
     */
    public volatile Object value = UNINITIALIZED;

    public volatile Provider<T> delegate;

    public SingleCheckProvider(Provider<T> delegate)
    {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public static <P> Provider<P> of(ScopedProvider<P> delegate)
    {
        // The Object cast is needed to compile, because this final class does not implement
        // ScopedProvider.
        if ((Object) delegate instanceof SingleCheckProvider) {
            // Avoids memoizing a SingleCheckProvider.
            return (Provider<P>)delegate;
        }
        // Raw construction; the unchecked warning is suppressed on the method.
        return new SingleCheckProvider(delegate);
    }

    @SuppressWarnings("DoubleCheckedLocking")
    @Override
    public T get()
    {
        // The volatile read lets later calls skip the lock once a value is stored, including a
        // stored null.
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
