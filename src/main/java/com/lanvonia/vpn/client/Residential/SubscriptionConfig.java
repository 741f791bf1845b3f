/*
 * Gson-mapped subscription settings (enabled flag, subscription URL, expiry text) plus a validator
 * for HTTPS source URLs.
 */
package com.lanvonia.vpn.client.Residential;

import com.google.gson.annotations.SerializedName;

import java.net.URI;

public final class SubscriptionConfig {
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("subscription_url")
    public String subscriptionUrl;
    /** Account plan expiry as the server shows it (AccountSheet). */
    @SerializedName("expire_date")
    public String expireDate;

    public static boolean isValidHttpsUrl(String sourceUrl) {
        try {
            URI uri = new URI(sourceUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null) return false;
            if (uri.getPort() == -1) return true;
            return uri.getPort() > 0 && uri.getPort() <= 65535;
        } catch (Exception error) {
            return false;
        }
    }
}
