/*
 * Holds the raw account object as a JsonObject, so callers read its fields directly.
 */
package purchases;

import com.google.gson.JsonObject;

/** The answer to an extension: the renewed account, or none when the renewal was refused. */
public final class ValidationResponse {
    public JsonObject account;
}
