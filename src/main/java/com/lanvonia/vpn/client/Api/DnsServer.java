/*
 * Holds a labelled DNS endpoint whose socket address must already carry a resolved IP.
 */
package com.lanvonia.vpn.client.Api;

import logging.Logger;

import java.net.InetSocketAddress;

public final class DnsServer {
  public final String label;

  public final InetSocketAddress address;

  public DnsServer(String label, InetSocketAddress address) {
    // An unresolved address is logged and rejected; throw null raises a NullPointerException, so
    // no instance is built.
    if (address.isUnresolved()) {
      Logger.error("Literal DNS endpoint required");
      throw null;
    }

    this.label = label;
    this.address = address;
  }
}
