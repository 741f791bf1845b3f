/*
 * Callback contract without a payload: one success notification and one failure notification.
 */
package com.lanvonia.vpn.client.Api;

public interface ApiCallback {
    void onSuccess();
    void onFailure();
}
