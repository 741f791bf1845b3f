/*
 * Callback contract for integer progress updates and completion, plus a query for cancellation.
 */
package com.lanvonia.vpn.client.Api;

public interface StatusListener {
    void onProgress(int count);

    void onFinished();

    boolean isCancelled();
}
