package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.api.sync.engine.SyncError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the sync of an authority at one moment: whether it runs, which repositories the
 * current (or last) sync covers and has done, its error, when the last complete sync finished and
 * which objects the server still lacks.
 */
public class SyncStatus {

    private final boolean running;
    private final SyncError syncError;
    private final List<Repository.Type> queriedRepositories;
    private final List<Repository.Type> doneRepositories;
    private final Repository.Type currentRepository;
    private final String lastCompleteSyncTimestamp;
    private final Map<Repository.Type, List<String>> unsyncedObjectIds;

    SyncStatus(boolean running, SyncError syncError, List<Repository.Type> queriedRepositories,
               List<Repository.Type> doneRepositories, Repository.Type currentRepository,
               String lastCompleteSyncTimestamp, Map<Repository.Type, List<String>> unsyncedObjectIds) {
        this.running = running;
        this.syncError = syncError;
        // The lists and the map are copied and wrapped, so a status keeps the values it was made
        // with whatever the sync changes later, and callers cannot change them.
        this.queriedRepositories = Collections.unmodifiableList(new ArrayList<>(queriedRepositories));
        this.doneRepositories = Collections.unmodifiableList(new ArrayList<>(doneRepositories));
        this.currentRepository = currentRepository;
        this.lastCompleteSyncTimestamp = lastCompleteSyncTimestamp;
        // The copy keeps the key order; the id lists inside it are the ones passed in.
        this.unsyncedObjectIds = Collections.unmodifiableMap(new LinkedHashMap<>(unsyncedObjectIds));
    }

    public boolean isRunning() {
        return running;
    }

    /** The error the sync reported last, or null. */
    public SyncError getSyncError() {
        return syncError;
    }

    /** The repositories the running (or last) sync covers, in sync order. */
    public List<Repository.Type> getQueriedRepositories() {
        return queriedRepositories;
    }

    /** The repositories the running (or last) sync has done, in sync order. */
    public List<Repository.Type> getDoneRepositories() {
        return doneRepositories;
    }

    /** The repository being synced, or null. */
    public Repository.Type getCurrentRepository() {
        return currentRepository;
    }

    /** When the last sync of all the authority's repositories finished (ISO 8601, UTC), or null if none did. */
    public String getLastCompleteSyncTimestamp() {
        return lastCompleteSyncTimestamp;
    }

    /** The ids of the objects with changes the server lacks, by repository. */
    public Map<Repository.Type, List<String>> getUnsyncedObjectIds() {
        return unsyncedObjectIds;
    }

    /**
     * Total over all repositories, e.g. TOURS [a, b] and TRACKS [c] give 3; it is 0 when nothing
     * is pending.
     */
    public int getUnsyncedObjectIdsCount() {
        int count = 0;

        for (List<String> ids : unsyncedObjectIds.values()) {
            count += ids.size();
        }

        return count;
    }
}
