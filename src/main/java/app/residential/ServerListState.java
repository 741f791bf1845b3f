/*
 * Holds one immutable snapshot of the server list: counters, entries, pinned and changed ids, the
 * selected id and a restart flag. The constructor copies every passed collection and wraps the
 * copy as unmodifiable, so later changes to the caller's own lists or sets do not reach the
 * snapshot.
 */
package app.residential;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ServerListState {
    public final long generation;
    public final long readyCount;
    public final List<?> entries;
    public final Set<Long> pinnedIds;
    public final Set<Long> changedIds;
    public final Long selectedId;
    public final boolean restart;

    public ServerListState(long generation, long readyCount, List<?> entries, Set<Long> pinnedIds, Long selectedId, boolean restart, Set<Long> changedIds) {
        this.generation = generation;
        this.readyCount = readyCount;
        // The set copies keep no order, and passing null for any collection throws
        // NullPointerException here.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.pinnedIds = Collections.unmodifiableSet(new HashSet<>(pinnedIds));
        this.changedIds = Collections.unmodifiableSet(new HashSet<>(changedIds));
        this.selectedId = selectedId;
        this.restart = restart;
    }
}
