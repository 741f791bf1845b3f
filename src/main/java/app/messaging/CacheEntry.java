/*
 * Keeps a cached scan result's failure reason, stored value and store time together, so a caller
 * can tell an error apart from a stored empty result.
 */
package app.messaging;

/**
 * A country's stored scan result as read back. error names why nothing usable is stored (then
 * value is null); otherwise value is the stored winner, or null for a stored "no result".
 */
public final class CacheEntry {
    public final String error;
    public final Object value;
    /** When the result was stored; 0 when nothing is stored. */
    public final long timestamp;

    public CacheEntry(String error, Object value, long timestamp) {
        this.error = error;
        this.value = value;
        this.timestamp = timestamp;
    }
}
