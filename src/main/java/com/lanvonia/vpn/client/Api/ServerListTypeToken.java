package com.lanvonia.vpn.client.Api;

import java.util.ArrayList;

import app.model.Session;
import com.google.gson.reflect.TypeToken;

/**
 * Subclassing keeps ArrayList<Session> in the generic superclass, where it can be read at
 * runtime.
 */
class ServerListTypeToken extends TypeToken<ArrayList<Session>> {
  public ServerListTypeToken() {
    super();
  }
}
