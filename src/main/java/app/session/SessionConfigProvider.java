/*
 * Contract for a source of session settings, with a suspending fetchConfigs to refresh them.
 */
package app.session;

import coroutines.Continuation;
import time.Duration;

public interface SessionConfigProvider {
    Object fetchConfigs(Continuation continuation);

    Double getSamplingRate();

    Duration getRestartTimeout();

    Boolean isSessionEnabled();
}
