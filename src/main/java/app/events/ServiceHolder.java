/*
 * Holds an immutable kind and target pair. It has no behaviour of its own.
 */
package app.events;

/**
 * The screen that shows the country scan (kind 12: a CountrySelectSheet). CountryRefresher holds
 * it as its main host while the sheet is visible and hands new probes to its adapter.
 */
public final class ServiceHolder {
    public final int kind;
    public final Object target;

    public ServiceHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
