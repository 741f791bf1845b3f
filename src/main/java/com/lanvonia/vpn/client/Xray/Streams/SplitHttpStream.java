/*
 * Marks the stream network as splithttp and stores path, host and mode. setExtra parses a caller's
 * JSON string into the extra object and moves any downloadSettings object into its own field,
 * rewritten for this network. setXPaddingBytes adds one key to extra. Because setExtra replaces
 * extra outright, it has to run before setXPaddingBytes, or the padding value is lost.
 */
package com.lanvonia.vpn.client.Xray.Streams;

import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SplitHttpStream extends StreamSettings {

    public SplitHttpStream(String path, String host, String mode) {
        this.network = "splithttp";
        SplitHttpSettings _splithttpSettings = new SplitHttpSettings();
        _splithttpSettings.path = path;
        _splithttpSettings.host = host;
        // A null mode, or auto in any letter case such as AUTO, becomes null. Any other string is
        // kept as is.
        _splithttpSettings.mode = mode == null || "auto".equalsIgnoreCase(mode) ? null : mode;

        this.splithttpSettings = _splithttpSettings;
    }

    // Parses the extra JSON and moves its downloadSettings object into its own field
    public final void setExtra(String extra) {
        if (extra != null && !extra.isEmpty()) {
            // Gson throws on malformed JSON, and throws again if the top level is not an object,
            // so callers must pass a JSON object string.
            JsonObject extraObj = JsonParser.parseString(extra).getAsJsonObject();
            // The instanceof check leaves a downloadSettings value that is a primitive, array or
            // JSON null untouched inside extra.
            if (extraObj.has("downloadSettings")
                    && extraObj.get("downloadSettings") instanceof JsonObject) {
                JsonObject downloadSettings = extraObj.getAsJsonObject("downloadSettings").deepCopy();
                // addProperty replaces any network value already present in the copy.
                downloadSettings.addProperty("network", "splithttp");
                if (downloadSettings.has("xhttpSettings")
                        && downloadSettings.get("xhttpSettings") instanceof JsonObject) {
                    // Example: a downloadSettings of {"xhttpSettings":{"path":"/d"}} becomes
                    // {"network":"splithttp","splithttpSettings":{"path":"/d"}}.
                    downloadSettings.add("splithttpSettings", downloadSettings.get("xhttpSettings").deepCopy());
                    downloadSettings.remove("xhttpSettings");
                }
                splithttpSettings.downloadSettings = downloadSettings;
                // Removing the key keeps the same object from appearing both in extra and in
                // downloadSettings.
                extraObj.remove("downloadSettings");
            }
            // If nothing remains after the move, extra is set to null rather than to an empty
            // object.
            splithttpSettings.extra = extraObj.isEmpty() ? null : extraObj;
        }
    }

    public final void setXPaddingBytes(String xPaddingBytes) {
        if (xPaddingBytes == null || xPaddingBytes.isEmpty()) {
            return;
        }
        // getExtra creates extra when it is null, so padding can be added even if setExtra never
        // ran.
        splithttpSettings.getExtra().addProperty("xPaddingBytes", xPaddingBytes);
    }

    public static class SplitHttpSettings {
        public SplitHttpSettings() {
        }

        @SerializedName("path")
        public String path;

        @SerializedName("host")
        public String host;

        @SerializedName("mode")
        public String mode;

        @SerializedName("extra")
        public JsonObject extra;

        @SerializedName("downloadSettings")
        public JsonObject downloadSettings;

        /**
         * Creates extra lazily on first use and returns the same object on later calls.
         */
        public final JsonObject getExtra() {
            if (extra == null) {
                extra = new JsonObject();
            }
            return extra;
        }
    }

    @SerializedName("splithttpSettings")
    public SplitHttpSettings splithttpSettings;
}
