/*
 * Splits a comma-joined string into trimmed, non-blank entries in natural string order, and keeps
 * the per-app flag beside them.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The apps kept out of the tunnel: the stored comma-joined package names, trimmed, without blanks,
 * sorted. perAppEnabled says whether per-app routing is on; the list applies only then.
 */
public final class TrimmedSortedList {
    public final boolean perAppEnabled;
    public final ArrayList<String> entries = new ArrayList<>();

    public TrimmedSortedList(boolean perAppEnabled, String joined) {
        this.perAppEnabled = perAppEnabled;
        // For example, " b.app, ,a.app" gives [a.app, b.app]. An empty string gives an empty list,
        // because splitting it yields a single blank entry.
        for (String entry : joined.split(",")) {
            if (!entry.trim().isEmpty()) entries.add(entry.trim());
        }
        Collections.sort(entries);
    }
}
