/*
 * Times one HTTP request made through a local SOCKS proxy and passes the elapsed milliseconds, or
 * -1, to the callback. The timer covers connecting, sending and waiting for the status line, and
 * the callback runs on whichever thread runs this task.
 */
package app.adapters;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import app.ui.ResultTarget;

/**
 * Requests a URL once on its own thread, through the VPN core's SOCKS inbound (the tunnel leaves
 * this app out), and reports how long the answer took, or -1 when none came. Any HTTP answer
 * counts: the check is whether the site is reachable through the VPN.
 */
public final class UrlPingTask implements Runnable {
    public final String url;
    public final ResultTarget callback;

    public UrlPingTask(String url, ResultTarget callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        long millis = -1L;
        HttpURLConnection connection = null;
        long start = System.nanoTime();
        try {
            // openConnection does not contact the server yet; getResponseCode below performs the
            // request, so the timing includes it.
            connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 2080)));
            // Connecting and reading may each wait up to 10 s, so an unreachable site reports -1
            // after roughly 10 to 20 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 301 or 302 counts as reachable and only the first
            // answer is timed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (connection.getResponseCode() > 0) {
                // Nanoseconds to milliseconds by integer division: 123,456,789 ns gives 123 ms.
                millis = (System.nanoTime() - start) / 1000000L;
            }
        } catch (Exception e) {
            millis = -1L;
        } finally {
            // Disconnecting in finally releases the connection after both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onPingResult(url, millis);
    }
}
