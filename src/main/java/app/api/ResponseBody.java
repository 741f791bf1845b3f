/*
 * One boolean field filled by response parsing; it stays false when never set.
 */
package app.api;

/** A yes/no answer of the purchase service (direct pay shown, purchase validated). */
public final class ResponseBody {
    public boolean data;
}
