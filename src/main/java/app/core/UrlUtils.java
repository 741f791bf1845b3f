/*
 * Helpers for URL text: decoding of strings that have no scheme, and splitting of query strings
 * into decoded key/value pairs in their original order.
 */
package app.core;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import logging.Logger;

public abstract class UrlUtils {

    /**
     * Matches a leading scheme such as "https:" or "ss:".
     */
    public static final Pattern URL_SCHEME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    public static String decodeUrlIfNoScheme(String records) {
        // Input with a scheme, null input, or input that fails to decode is returned unchanged.
        if (records != null && !URL_SCHEME_PATTERN.matcher(records).find()) {
            try {
                return URLDecoder.decode(records, "UTF-8");
            } catch (Exception e) {
            }
        }
        return records;
    }

    public static LinkedHashMap parseQuery(String query, boolean failFast) {
        LinkedHashMap params = new LinkedHashMap();
        if (query != null) {
            for (String part : query.split("&")) {
                // Parts without '=' are skipped, and the split is at the first '=', so "a=b=c"
                // maps "a" to "b=c"; a repeated key keeps its last value.
                int index = part.indexOf("=");
                if (index >= 0) {
                    try {
                        params.put(URLDecoder.decode(part.substring(0, index), "UTF-8"), URLDecoder.decode(part.substring(index + 1), "UTF-8"));
                    } catch (Exception e) {
                        // With failFast a bad encoding logs and returns null; otherwise that pair
                        // is skipped.
                        if (failFast) {
                            Logger.e("Invalid proxy query encoding");
                            return null;
                        }
                    }
                }
            }
        }
        return params;
    }
}
