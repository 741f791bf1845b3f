/*
 * Rewrites a serialized streamSettings object in place to match the names Xray expects. Three
 * fields are moved from the TCP header request into its headers map. TcpNoDelay in sockopt is
 * renamed to tcpNoDelay. Every lookup goes through child, which returns null for missing or
 * non-object members, so partial settings never throw.
 */
package app.garderio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Puts the stream settings serialized from the Xray beans into the shape Xray reads.
 */
public abstract class StreamSettingsNormalizer {

    /**
     * The TCP HTTP header bean keeps Accept-Encoding, Connection and Pragma beside the request's
     * headers map, and the sockopt bean writes TcpNoDelay; Xray reads them as request headers and
     * as tcpNoDelay. A null argument is ignored.
     */
    public static void normalizeStreamSettings(JsonObject streamSettings) {
        if (streamSettings == null) return;
        // The chained child calls are null-safe, so a missing level anywhere gives a null request.
        JsonObject request = child(child(child(streamSettings, "tcpSettings"), "header"), "request");
        JsonObject headers = child(request, "headers");
        // With no headers map, nothing is moved and the three fields stay on the request.
        if (headers != null) {
            for (String name : new String[]{"Accept-Encoding", "Connection", "Pragma"}) {
                // remove returns null when a field is absent, so only the fields that are present
                // are moved.
                JsonElement value = request.remove(name);
                if (value != null) headers.add(name, value);
            }
        }
        JsonObject sockopt = child(streamSettings, "sockopt");
        if (sockopt != null && sockopt.has("TcpNoDelay")) {
            JsonElement value = sockopt.remove("TcpNoDelay");
            // An existing tcpNoDelay wins. TcpNoDelay is removed in either case.
            if (!sockopt.has("tcpNoDelay")) sockopt.add("tcpNoDelay", value);
        }
    }

    public static JsonObject child(JsonObject parent, String name) {
        // A member that is missing, null or not an object gives null, never an exception.
        return parent != null && parent.get(name) instanceof JsonObject ? parent.getAsJsonObject(name) : null;
    }
}
