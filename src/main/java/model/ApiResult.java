/*
 * Gson holder for a reply's message and data fields; data stays a plain string, so callers parse
 * it themselves.
 */
package model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the account calls: a message, and data as JSON text (the server data on login, the
 * device list on 406).
 */
public final class ApiResult {
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public String data;
}
