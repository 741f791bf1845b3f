/*
 * Applies a value to one of three sinks chosen by the action code fixed at construction: a
 * kill-switch log line, the stored current API URL with its save time in milliseconds, or the
 * shared AppCache map.
 */
package com.lanvonia.vpn.client.Api;

import com.lanvonia.vpn.client.App;

import app.core.AppCache;
import app.storage.AppUtils;


import java.util.Map;
import java.util.function.Consumer;

public final class ActionConsumer implements Consumer<Object> {

  public final int action;

  public ActionConsumer(int action) {
    this.action = action;
  }

  @Override
  public final void accept(Object value) {

    switch (action) {
      case 0:
        App.logKillSwitch((String) value);
        break;
      case 1:
        AppUtils.putString("current_api_url", (String) value);
        AppUtils.putLong("current_api_url_time_stamp", System.currentTimeMillis());
        break;
      default:
        // Any code other than 0 or 1 expects a Gson map entry and stores its value as a string; a
        // value of another type fails with ClassCastException.
        Map.Entry<String, com.google.gson.JsonElement> entry = (Map.Entry<String, com.google.gson.JsonElement>) value;
        AppCache.values.put(entry.getKey(), entry.getValue().getAsString());
        break;
    }
  }

  public Consumer andThen(Consumer consumer) {
    return Consumer.super.andThen(consumer);
  }
}
