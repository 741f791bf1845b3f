/*
 * Gives list items a long sort key by kind: a ServerItem's ping for kind 0 and a LocationItem's
 * server.sortKey otherwise. Items that are not ready get Long.MAX_VALUE, so an ascending sort
 * places them last.
 */
package app.adapters;

import java.util.function.ToLongFunction;

public final class LongKeyExtractor implements ToLongFunction {
    public final int kind;

    public LongKeyExtractor(int i) {
        this.kind = i;
    }

    @Override
    public final long applyAsLong(Object obj) {
        switch (kind) {
            case 0:
                ServerItem serverItem = (ServerItem) obj;
                return !serverItem.isReady() ? Long.MAX_VALUE : serverItem.ping;
            default:
                LocationItem locationItem = (LocationItem) obj;
                return !locationItem.isReady() ? Long.MAX_VALUE : locationItem.server.sortKey;
        }
    }
}
