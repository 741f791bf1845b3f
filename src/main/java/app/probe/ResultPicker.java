/*
 * A UnaryOperator over ProbeResult values; apply compares the incoming result with floor, and
 * andThen and compose only delegate to the interface defaults.
 */
package app.probe;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Keeps whichever of the held result and the incoming result has the lower latency.
 */
public final class ResultPicker implements UnaryOperator {

    public final ProbeResult floor;

    public ResultPicker(ProbeResult floor) {
        this.floor = floor;
    }

    @Override
    public Function andThen(Function function) {
        return UnaryOperator.super.andThen(function);
    }

    @Override
    public final Object apply(Object result) {
        ProbeResult result2 = (ProbeResult)result;
        ProbeResult fallback = this.floor;

        if (result2 == null) {
            return fallback;
        }

        // Ties go to the incoming result: with floor at 200 ms, incoming 150 or 200 ms wins,
        // incoming 250 ms returns floor.
        return fallback.latencyMs >= result2.latencyMs ? result2 : fallback;
    }

    @Override
    public Function compose(Function function) {
        return UnaryOperator.super.compose(function);
    }
}
