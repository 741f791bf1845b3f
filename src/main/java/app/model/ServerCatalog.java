/*
 * Gson maps a login's stored server data onto this tree: groups hold countries, and countries hold
 * endpoints. A key missing from the JSON leaves its object field null, and leaves status at 0.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import com.lanvonia.vpn.client.Residential.SubscriptionConfig;

import java.util.ArrayList;

/**
 * The server data of a login (pref login_<user>_data): the account, its server groups, the
 * residential subscription and the Smart IP AI proxies.
 */
public final class ServerCatalog {
    /** 1 while the account may connect. */
    @SerializedName("status")
    public int status;
    /**
     * Null when the JSON has no groups key, so callers must check before iterating.
     */
    @SerializedName("groups")
    public ArrayList<ServerGroup> groups;
    @SerializedName("account")
    public AccountInfo account;
    /** Residential subscription of the whole catalog; the account's own is used when absent. */
    @SerializedName("subscription")
    public SubscriptionConfig subscription;
    /** Smart IP AI proxies; only their links are used. */
    @SerializedName("servers")
    public ArrayList<ServerEndpoint> servers;
}
