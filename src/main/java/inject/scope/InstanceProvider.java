/*
 * Holds one instance given at construction and returns it from every get. of passes a null
 * instance to StateChecks.report and then returns null instead of a provider.
 */
package inject.scope;

import app.factory.Factory;
import app.log.StateChecks;

/**
 * A {@link ScopedProvider} implementation for instances.
 */
public final class InstanceProvider<T> implements ScopedProvider<T>, Factory<T>
{
    public final T value;

    public InstanceProvider(T value)
    {
        this.value = value;
    }

    public static <P> InstanceProvider<P> of(P instance)
    {
        if (instance != null) {
            return new InstanceProvider<P>(instance);
        }
        StateChecks.report("instance cannot be null");
        return null;
    }

    @Override
    public T get()
    {
        return value;
    }
}
