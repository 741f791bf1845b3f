package inject.scope;

import app.inject.Provider;

/**
 * Marker subtype of {@link Provider}.
 */
public interface ScopedProvider<T extends Object> extends Provider<T>
{
}
