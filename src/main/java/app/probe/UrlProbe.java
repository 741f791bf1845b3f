/*
 * Measures one server's HTTP latency through a local proxy port and turns the single round trip
 * into a ProbeResult. runProbe checks the time budget before and after the blocking Speedtest
 * call, passes the sample to computeStats, and offers a success to a shared AtomicReference so
 * that concurrent probes keep one best result. detectXhttpMode decides, from the share link or the
 * config JSON, the mode value that runProbe hands to Speedtest. Every failure becomes a status 2
 * result with a short reason instead of an exception.
 */
package app.probe;

import android.content.Context;
import android.net.Uri;

import app.config.ProxyConfig;
import app.core.UrlUtils;
import com.google.gson.JsonParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvonia.vpn.client.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import speedtest.Speedtest;

/** URL-based probe logic: HTTP latency measurement via speedtest. */
public final class UrlProbe {
    public final Context context;
    public final String tag;
    /**
     * The server being probed; every result from runProbe carries it, even a failure.
     */
    public final ProxyConfig config;

    public UrlProbe(Context context, String tag, ProxyConfig config) {
        this.context = context;
        this.tag = tag;
        this.config = config;
    }

    /**
     * Returns status 1 with latency and jitter on success and status 2 otherwise, and only a
     * success is offered to bestHolder. deadlineNanos is checked only after the call returns, so
     * timeoutMs alone bounds the wait. label and defaultUrl are used only for the failure log.
     */
    public static ProbeResult runProbe(
            UrlProbe r,
            int localPort,
            long xhttpMode,
            long deadlineNanos,
            AtomicReference<ProbeResult> bestHolder,
            String label,
            ProxyConfig pc,
            String defaultUrl,
            String targetUrl,
            int timeoutMs) {
        // Results always name this probe's own config, not the config passed separately for
        // logging.
        ProxyConfig server = r.config;
        // A non-positive timeout or an interrupted thread returns status 2 without touching the
        // local proxy.
        if (timeoutMs <= 0 || Thread.currentThread().isInterrupted()) {
            return new ProbeResult(2, server, "Probe budget exhausted");
        }
        try {
            // This blocking call measures through the local proxy. Any exception it throws ends in
            // the catch below with status 2.
            long rtt =
                    Speedtest.testUrl(
                            "127.0.0.1:" + localPort, targetUrl, timeoutMs, xhttpMode);
            // Checked again after the blocking call, so a result that arrives after an interrupt
            // or after the deadline is dropped, not recorded.
            if (Thread.currentThread().isInterrupted()
                    || ProbeRunner.remainingMillis(deadlineNanos) <= 0) {
                return new ProbeResult(2, server, "Probe budget exhausted");
            }
            // There is only one sample, so jitter is half the mean. For example, 120 ms gives a
            // jitter of 60.
            ProbeStats stats = computeStats(Collections.singletonList(rtt));
            // A zero or negative value, or one of 8000 ms or more, makes the stats unacceptable;
            // for example, an rtt of 9000 is reported as invalid.
            if (!stats.lossAcceptable) {
                return new ProbeResult(2, server, "Invalid probe RTT");
            }
            // With one valid sample the mean is that sample, so bestMs equals rtt.
            long bestMs = stats.mean;
            long bestJitter = stats.jitter;
            ProbeResult tr = new ProbeResult();
            tr.status = 1;
            tr.latencyMs = bestMs;
            tr.deviationMs = bestJitter;
            tr.failures = 1;
            tr.server = server;
            // Offers this result to the shared best holder. ResultPicker decides which result is
            // kept.
            bestHolder.updateAndGet(new ResultPicker(tr));
            // The same object offered to bestHolder is returned, whether or not ResultPicker kept
            // it.
            return tr;
        } catch (Throwable t) {
            // Logs only the exception's simple class name and whether the target URL equals the
            // default URL.
            App.logVpnService(
                    label
                            + " probe failed: server="
                            + pc.name
                            + ", fallback="
                            + targetUrl.equals(defaultUrl)
                            + ", error="
                            + t.getClass().getSimpleName());
            // The caller gets only a generic reason; the exception class appears only in the log
            // line above.
            return new ProbeResult(2, server, "URL probe failed");
        }
    }

    /** Pure statistics computation for probe results. */
    public static ProbeStats computeStats(List<Long> rtts) {
        // Only one sample is read. The allowed loss fraction is zero, so that single sample must
        // be valid.
        int probesCount = Math.max(1, 1);
        long timeoutMs = Math.max(1L, 8000L);
        // The clamp keeps the limit between 0 and 1, and 0.0 passes through unchanged.
        double maxLossPercent = Math.max(0.0, Math.min(1.0, 0.0));

        // Validate RTTs
        List<Long> validRtt = new ArrayList<>(probesCount);
        int failures = 0;
        for (int i = 0; i < probesCount; i++) {
            // A null list, or one shorter than probesCount, counts the missing slot as a failure
            // instead of throwing.
            Long rtt = rtts != null && i < rtts.size() ? rtts.get(i) : null;
            // A value that is null, not positive, or 8000 ms or more counts as a lost probe.
            if (rtt == null || rtt <= 0 || rtt >= timeoutMs) {
                failures++;
                continue;
            }
            validRtt.add(rtt);
        }
        // With one probe this is 0.0 when the sample is valid and 1.0 when it is lost.
        double lossFraction = failures / (double) probesCount;

        // When every probe is lost, the loss flag is false and every value is -1.
        if (validRtt.isEmpty()) {
            return new ProbeStats(false, -1, -1, -1, -1);
        }

        // These start values let the first sample set both min and max.
        long sum = 0, min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (long v : validRtt) {
            // Each valid sample is below 8000, so the long sum cannot overflow at any realistic
            // count.
            sum += v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Integer division truncates. For example, 101 and 102 give 101.
        long mean = sum / validRtt.size();

        // With a single sample the jitter is taken as half the mean, otherwise the standard deviation.
        double jitter;
        if (validRtt.size() >= 2) {
            double variance = 0;
            for (long v : validRtt) {
                // diff is measured from the truncated integer mean, not from the exact average.
                double diff = v - mean;
                variance += diff * diff;
            }
            // Divides by n rather than n-1, which gives the population standard deviation.
            jitter = Math.sqrt(variance / validRtt.size());
        } else {
            // For example, a mean of 121 gives a jitter of 60.5, which the cast in the return
            // truncates to 60.
            jitter = mean / 2.0;
        }

        // With a zero loss limit, any failure makes the loss unacceptable.
        return new ProbeStats(lossFraction <= maxLossPercent, mean, (long) jitter, min, max);
    }

    /**
     * Вернуть 2 (single-handshake), если ссылка сервера или outbounds конфигурации используют
     * xhttp/splithttp, иначе 0.
     */
    public static long detectXhttpMode(ProxyConfig server, String json) {
        // The link's type query is checked first. The JSON outbounds are parsed only if the link
        // did not match.
        long mode = 0; // default
        // Any parse error leaves the mode at 0 instead of failing.
        try {
            // The link goes through UrlUtils.decodeUrlIfNoScheme before parsing; a null or empty
            // result skips the link check.
            String link = UrlUtils.decodeUrlIfNoScheme(server.link);
            if (link != null && !link.isEmpty()) {
                Uri linkUri = Uri.parse(link);
                java.util.Map<String, String> q =
                        UrlUtils.parseQuery(linkUri.getEncodedQuery(), true);
                // Case is ignored, so type=XHTTP also matches; a missing type gives null, which
                // does not match.
                String type = q.get("type");
                if ("xhttp".equalsIgnoreCase(type) || "splithttp".equalsIgnoreCase(type)) {
                    mode = 2;
                }
            }
        } catch (Throwable ignored) {
        }

        if (mode == 0) {
            try {
                if (json != null && !json.isEmpty()) {
                    // JSON text that is not an object makes getAsJsonObject throw, and the catch
                    // leaves the mode at 0.
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    // getAsJsonArray gives null for a missing key but throws when outbounds is not
                    // an array, which also ends in mode 0.
                    JsonArray outbounds = root.getAsJsonArray("outbounds");
                    if (outbounds != null) {
                        for (JsonElement ob : outbounds) {
                            if (!(ob instanceof JsonObject)) continue;
                            // A streamSettings value that is not an object throws here and ends
                            // the scan of all outbounds with mode 0.
                            JsonObject ss = ob.getAsJsonObject().getAsJsonObject("streamSettings");
                            if (ss == null || !ss.has("network")) continue;
                            JsonElement pnNet = ss.get("network");
                            // Non-primitive network values are skipped before getAsString is
                            // called.
                            if (!(pnNet instanceof JsonPrimitive)) continue;
                            // A number or boolean primitive still gives text here, for example 5
                            // becomes "5", which does not match.
                            String network = ss.get("network").getAsString();
                            if ("xhttp".equalsIgnoreCase(network)
                                    || "splithttp".equalsIgnoreCase(network)) {
                                mode = 2;
                                // The first matching outbound decides the mode.
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (mode == 2) {
            // Logged once for each call that ends in mode 2.
            App.logVpnService("ui Garderio XHTTP test uses single-handshake mode");
        }
        // Only 0 or 2 is ever returned.
        return mode;
    }
}
