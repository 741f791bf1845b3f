package app.residential;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ServerListState {
    public final long usedBytes;
    public final long totalBytes;
    public final List<?> entries;
    public final Set<Long> pinnedIds;
    public final Set<Long> hiddenIds;
    /**
     * Not checked, so it may be null.
     */
    public final Long selectedId;
    public final boolean connected;

    public ServerListState(long usedBytes, long totalBytes, List<?> entries, Set<Long> pinnedIds, Long selectedId, boolean connected, Set<Long> hiddenIds) {
        this.usedBytes = usedBytes;
        this.totalBytes = totalBytes;
        // Every collection is copied and wrapped read-only, so later changes to the arguments do
        // not reach this state. Null collections throw.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.pinnedIds = Collections.unmodifiableSet(new HashSet<>(pinnedIds));
        this.hiddenIds = Collections.unmodifiableSet(new HashSet<>(hiddenIds));
        this.selectedId = selectedId;
        this.connected = connected;
    }
}
