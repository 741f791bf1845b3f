package app.ui;

import loader.DnsAnswer;
import loader.TrafficCounters;

/**
 * kind decides both the default source and which loader createLoader builds.
 */
public final class DataFetcherFactory implements ComponentFactory, TrafficCounters, DnsAnswer {
    public final int kind;
    public final Object source;

    public DataFetcherFactory(int kind, Object obj) {
        this.kind = kind;
        this.source = obj;
    }
}
