/*
 * Mutable outcome of one server probe, chosen between in ProbeTask and ResultPicker; toString
 * formats it for logs.
 */
package app.probe;

import app.config.ProxyConfig;

/**
 * Stores the final result of one server probe operation.
 */
public final class ProbeResult {
    public int status;

    public String message;

    public ProxyConfig server;

    public long latencyMs;

    public int failures;

    public long deviationMs;

    /**
     * A result built here starts with latency and deviation at -1 and failures at 1; the
     * no-argument constructor leaves zeros and nulls instead.
     */
    public ProbeResult(int status, ProxyConfig server, String message) {
        latencyMs = -1L;
        deviationMs = -1L;
        failures = 1;
        this.status = status;
        this.message = message;
        this.server = server;
    }

    public ProbeResult() {}

    /**
     * Formats the result for probe diagnostics.
     */
    @Override
    public final String toString() {
        // Three formats: a status other than 1 shows the message, status 1 with failures above 1
        // shows average, deviation and failure count, otherwise a single latency. For example,
        // status 1, latency 120 and failures 1 give "{ <label> , <core> , 120ms }", with "unknown"
        // as core when server is null.
        long latency = latencyMs;
        int failureCount = failures;
        int state = status;
        ProxyConfig server = this.server;
        String server2;
        if (server == null) {
            server2 = "unknown";
        } else {
            server2 = ChipStateNames.coreName(server.protocolType());
        }
        if (state != 1) {
            String error = message;
            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            sb.append(ChipStateNames.label(state));
            sb.append(" , ");
            sb.append(server2);
            sb.append(" , ");
            sb.append(error);
            sb.append(" }");
            return sb.toString();
        }
        if (failureCount > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            sb.append(ChipStateNames.label(state));
            sb.append(" , ");
            sb.append(server2);
            sb.append(" , avg=");
            sb.append(latency);
            sb.append("ms , deviation=");
            sb.append(deviationMs);
            sb.append("ms , failures=0/");
            sb.append(failureCount);
            sb.append(" }");
            return sb.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        sb.append(ChipStateNames.label(state));
        sb.append(" , ");
        sb.append(server2);
        sb.append(" , ");
        sb.append(latency);
        sb.append("ms }");
        return sb.toString();
    }
}
