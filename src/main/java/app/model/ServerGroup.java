/*
 * Gson maps a group's id, name and country list onto these fields; servers is null when the key is
 * absent.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A group of countries (servers) the account may use, for example a plan tier.
 */
public final class ServerGroup {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("servers")
    public ArrayList<ServerEntry> servers;
}
