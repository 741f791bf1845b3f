/*
 * Precompiles a regex that finds ECO, or one non-ASCII alternative, as a whole token bounded by
 * text ends or by characters that are neither letters nor digits.
 */
package com.lanvonia.vpn.client.Api;

import java.util.regex.Pattern;

public abstract class ProviderPatterns {
    public static final Pattern ecoPattern =
            Pattern.compile("(?:^|[^\\p{L}\\p{N}])(?:ECO|\u0627\u06a9\u0648)(?:$|[^\\p{L}\\p{N}])");

    static {
        Pattern.compile("(?:^|[^\\p{L}\\p{N}])(?:PLUS\\+?|\u067e\u0644\u0627\u0633)(?:$|[^\\p{L}\\p{N}])");
    }
}
