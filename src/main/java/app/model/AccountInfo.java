/*
 * Gson maps the account object of the server data onto these fields. accountId is an Object so
 * that both a numeric id and a text id deserialize.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import com.lanvonia.vpn.client.Residential.SubscriptionConfig;

/**
 * The account of the server data. The id may come as a number or a string.
 */
public final class AccountInfo {
    @SerializedName("account_id")
    public Object accountId;
    @SerializedName("group_name")
    public String groupName;
    /** The plan (expiry date) and the residential subscription of the account. */
    @SerializedName("subscription")
    public SubscriptionConfig subscription;
}
