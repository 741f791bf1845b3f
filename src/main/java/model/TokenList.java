/*
 * Gson maps the reply's data array onto a list of Session objects; the list stays null when data
 * is absent.
 */
package model;

import app.model.Session;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of api/list/token: the devices logged in to the account.
 */
public final class TokenList {
    @SerializedName("data")
    public ArrayList<Session> items;
}
