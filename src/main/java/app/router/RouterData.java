package app.router;

/**
 * The router choice an intent may carry; AppHelpers.getParcelableCompat returns only this type.
 */
public final class RouterData {
}
