/*
 * Callable that probes one server through a locally started core. It picks a local port, builds
 * the core config for it, and starts the core if the thread is not interrupted and the deadline
 * has time left. It then runs a primary probe against probe.tag and, when that fails or is slower
 * than 500 ms, may run a second probe against the default connectivity-check URL and keep the
 * better result. The core is stopped in every case.
 */
package app.probe;

import app.config.ProxyConfig;
import app.core.UrlUtils;
import app.garderio.BuiltConfig;
import app.garderio.CoreController;
import app.garderio.ProbeConfigBuilder;

import com.lanvonia.vpn.client.App;

import java.util.concurrent.ThreadLocalRandom;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class ProbeTask implements Callable<ProbeResult> {
    public final ProbeContext owner;

    public final long deadlineNanos;


    public ProbeTask(ProbeContext owner, long deadlineNanos) {
        this.owner = owner;
        this.deadlineNanos = deadlineNanos;
    }

    @Override
    public final ProbeResult call()
    {
        ProbeResult result = null;

        UrlProbe probe = owner.probe;
        String serverId = owner.serverId;
        long startedAt = owner.startedAtNanos;
        int timeoutMs = owner.budgetMs;
        CoreController core = owner.core;
        final AtomicReference failure = owner.resultRef;

        ProxyConfig server = probe.config;
        long admissionNanos = System.nanoTime();
        // waitMs is the time between startedAtNanos and admission to a worker; for example
        // 250000000 ns give 250.
        App.logVpnService("ui probe admitted: server="
                        + serverId
                        + ", waitMs="
                        + ((admissionNanos - startedAt) / 1000000L)
                        + ", budgetMs="
                        + timeoutMs
        );

        try
        {
            Pattern urlPattern = UrlUtils.URL_SCHEME_PATTERN;
            int port;
            try {
                // Port 0 makes the system choose a free port; the socket is closed so the core can
                // bind that port.
                ServerSocket socket = new ServerSocket(0);
                socket.setReuseAddress(true);
                port = socket.getLocalPort();
                socket.close();
            } catch (Exception e) {
                // No free port could be bound; pick a random one instead.
                port = ThreadLocalRandom.current().nextInt(30000, 40000);
            }
            BuiltConfig config =
                    ProbeConfigBuilder.build(server, port);

            // Interruption and deadline are checked before the core starts; if either fails or
            // start returns false, the status 2 result below is used.
            if (!Thread.currentThread().isInterrupted()
                    && ProbeRunner.remainingMillis(deadlineNanos) > 0
                    && core.start(
                    probe.context,
                    config.json)) {

                long xhttpMode =
                        UrlProbe.detectXhttpMode(
                                server,
                                config.json);

                String targetUrl = probe.tag;
                boolean isDefaultUrl =
                        "http://connectivitycheck.gstatic.com/generate_204".equals(targetUrl);

                int remainingTimeout =
                        ProbeRunner.remainingMillis(deadlineNanos);

                // Only a custom target is capped at 4000 ms, leaving budget for the fallback
                // probe: with 9000 ms left it gets 4000, while the default URL gets all 9000.
                int timeoutForRun =
                        isDefaultUrl
                                ? remainingTimeout
                                : Math.min(4000, remainingTimeout);

                ProbeResult primary =
                        UrlProbe.runProbe(
                                probe,
                                port,
                                xhttpMode,
                                deadlineNanos,
                                failure,
                                "ui",
                                server,
                                "http://connectivitycheck.gstatic.com/generate_204",
                                targetUrl,
                                timeoutForRun
                        );

                int postPrimaryRemaining =
                        ProbeRunner.remainingMillis(deadlineNanos);

                // A success within 500 ms is kept at once; a success at 620 ms triggers the
                // fallback when time remains and the target is not already the default URL.
                if (primary.status != 1 || primary.latencyMs > 500L) {

                    if (isDefaultUrl
                            || postPrimaryRemaining <= 0
                            || Thread.currentThread().isInterrupted()) {
                        result = primary;
                    } else {

                        ProbeResult secondary =
                                UrlProbe.runProbe(
                                        probe,
                                        port,
                                        xhttpMode,
                                        deadlineNanos,
                                        failure,
                                        "ui",
                                        server,
                                        "http://connectivitycheck.gstatic.com/generate_204",
                                        "http://connectivitycheck.gstatic.com/generate_204",
                                        postPrimaryRemaining
                                );

                        // A primary success wins ties and any fallback failure, so primary at 620
                        // ms and fallback at 300 ms pick the fallback, while a failed fallback
                        // keeps the primary; a failed primary always yields the fallback result.
                        if (primary.status == 1) {
                            if (secondary.status != 1
                                    || primary.latencyMs <= secondary.latencyMs) {
                                result = primary;
                            } else {
                                result = secondary;
                            }
                        } else {
                            result = secondary;
                        }
                    }

                } else {
                    result = primary;
                }
            } else {
                result =
                        new ProbeResult(
                                2,
                                server,
                                "Probe core startup failed or expired"
                        );
            }
        } finally {
            // Runs whether or not start succeeded or a probe threw.
            core.stop();
        }

        return result;
    }
}
