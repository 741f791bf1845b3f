package core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import app.residential.ServerListState;
import app.residential.VersionedState;

/**
 * Keeps the last published list state of an adapter and works out the next one. Rows are matched
 * by version (their stable key); sameContent tells whether a matched row still shows the same.
 */
public final class ListStateReducer {
    public final BiPredicate sameContent;
    public ServerListState current = new ServerListState(0L, 0L, Collections.emptyList(), Collections.emptySet(), null, true, Collections.emptySet());

    public ListStateReducer(BiPredicate sameContent) {
        this.sameContent = sameContent;
    }

    /**
     * generation: a new value, or a first list, starts over (restart, nothing to animate). pinned: keys of rows
     * that are settled; only those of listed rows are kept. Rows whose content changed since the
     * last state, or that got ready, come back in changedIds for the adapter to highlight. Returns
     * the current state itself when nothing changed.
     */
    public ServerListState compute(long generation, List entries, Set pinned, Long selected) {
        ServerListState old = current;
        HashMap<Long, Object> before = new HashMap<>();
        for (Object entry : old.entries) {
            before.put(((VersionedState) entry).getVersion(), entry);
        }
        boolean restart = generation != old.generation || old.entries.isEmpty();
        HashSet<Long> pinnedIds = new HashSet<>();
        HashSet<Long> changed = new HashSet<>();
        long ready = 0L;
        for (Object entry : entries) {
            VersionedState row = (VersionedState) entry;
            long key = row.getVersion();
            if (pinned.contains(key)) {
                pinnedIds.add(key);
            }
            if (row.isReady()) {
                ready++;
            }
            Object previous = before.get(key);
            if (!restart && (previous == null ? row.isReady() : !sameContent.test(previous, entry))) {
                changed.add(key);
            }
        }
        if (generation == old.generation && old.entries.equals(entries) && old.pinnedIds.equals(pinnedIds) && Objects.equals(old.selectedId, selected)) {
            return old;
        }
        current = new ServerListState(generation, ready, entries, pinnedIds, selected, restart, changed);
        return current;
    }
}
