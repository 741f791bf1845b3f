/*
 * Matches probe-result map entries whose result has a server with the given country id.
 */
package app.probe;

import java.util.Map;
import java.util.function.Predicate;

public final class TargetIdPredicate implements Predicate<Map.Entry<String, ProbeResult>> {
        public final long targetId;
        public TargetIdPredicate(long targetId) {
            this.targetId = targetId;
        }
        @Override
        public final boolean test(Map.Entry<String, ProbeResult> e) {
            // A result with no server fails the test before countryId is read, so it never
            // matches.
            return e.getValue().server != null && e.getValue().server.countryId == targetId;
        }
    }
