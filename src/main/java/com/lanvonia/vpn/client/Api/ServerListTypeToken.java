package com.lanvonia.vpn.client.Api;

import java.util.ArrayList;

import model.ServerEntry;
import reflection.ParameterizedTypeHolder;

/**
 * Subclassing keeps ArrayList<ServerEntry> in the generic superclass, where it can be read at
 * runtime.
 */
class ServerListTypeToken extends ParameterizedTypeHolder<ArrayList<ServerEntry>> {
  public ServerListTypeToken() {
    super();
  }
}
