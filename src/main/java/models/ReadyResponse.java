/*
 * Single-field holder; result defaults to false until it is set.
 */
package models;

/** Whether the purchase service takes purchases right now. */
public final class ReadyResponse {
    public boolean result;
}
