/*
 * Turns an HTTP code and a body into a LoginResponse by parsing the body as a JSON object, then
 * parsing its "data" string a second time as the server data. The code is checked before the data:
 * 401 or 406 give kind 2 whatever the status says, any other non-200 code or unparsable server
 * data gives kind 0, and only a 200 with status 1 keeps the data text.
 */
package com.lanvonia.vpn.client.Api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the account reply of api/server/list/all: {"id": device id, "message": text, "data": server
 * data as JSON text}. The server data holds "status" (1 active, 3 not served by this host now) and
 * "groups".
 */
public final class LoginResponse {
    /**
     * 1: server data to store; 2: the account or this device is refused (401, 406, or server data
     * whose status is neither 1 nor 3); 0: anything else.
     */
    public final int kind;
    /**
     * The body is a JSON reply, and any device id it names is this device's.
     */
    public final boolean valid;
    /**
     * The status of the server data, or of the outer reply when the server data does not parse; 0
     * when neither has one.
     */
    public final int state;
    /**
     * The server data text when kind is 1, otherwise null.
     */
    public final Object payload;

    public LoginResponse(int kind, boolean valid, int state, Object payload) {
        this.kind = kind;
        this.valid = valid;
        this.state = state;
        this.payload = payload;
    }

    public static LoginResponse parse(int code, String body, String uuid) {
        JsonObject reply = parse(body);
        if (reply == null) {
            // A body that is not a JSON object gives kind 0 even for 401 or 406, since the code is
            // not read before this return.
            return new LoginResponse(0, false, 0, null);
        }
        JsonElement id = reply.get("id");
        // Only a primitive id that differs from uuid makes valid false; a missing, JSON null,
        // object or array id leaves it true, and {"id": 7} matches uuid "7" because getAsString
        // gives "7".
        boolean valid = id == null || !id.isJsonPrimitive() || id.getAsString().equals(uuid);
        JsonElement data = reply.get("data");
        String text = data != null && data.isJsonPrimitive() ? data.getAsString() : null;
        JsonObject serverData = parse(text);
        int state = getStatus(serverData != null ? serverData : reply);
        if (code == 401 || code == 406) {
            return new LoginResponse(2, valid, state, null);
        }
        if (code != 200 || serverData == null) {
            return new LoginResponse(0, valid, state, null);
        }
        if (state == 1) {
            return new LoginResponse(1, valid, state, text);
        }
        // Status 3 gives kind 0; any other status, including 0 when none is given, gives kind 2.
        return new LoginResponse(state == 3 ? 0 : 2, valid, state, null);
    }

    /**
     * The JSON object in text, or null when text is null, blank or not a JSON object.
     */
    public static JsonObject parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The integer "status" of json, or 0 when it has none.
     */
    public static int getStatus(JsonObject json) {
        try {
            JsonElement status = json == null ? null : json.get("status");
            // A non-numeric status such as "abc" or an object makes getAsInt throw and reads as 0,
            // while the string "1" reads as 1.
            return status == null || status.isJsonNull() ? 0 : status.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
