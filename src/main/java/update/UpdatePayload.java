/*
 * Gson holder for two nested objects, either of which stays null when the reply omits it.
 */
package update;

import com.google.gson.annotations.SerializedName;

/**
 * The settings and the latest version that api/version sends.
 */
public final class UpdatePayload {
    @SerializedName("config")
    public Config config;
    @SerializedName("update")
    public UpdateInfo update;

    /**
     * Declared static, so Gson can create it without an enclosing UpdatePayload instance.
     */
    public static final class Config {
        /** URL the connection tests fetch (pref test_url). */
        @SerializedName("test_url")
        public String testUrl;
    }
}
