package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.Repository;

/**
 * An object as the device stores it: its JSON and its sync state. A dirty object has a change
 * (creation, update or deletion) the server has not got yet.
 */
public class SyncObject {

    /** Where an object stands against the server. */
    public enum State {
        /** As the server has it. */
        SYNCED,
        /** Made on the device. */
        CREATED,
        /** Changed on the device. */
        UPDATED,
        /** Deleted on the device; kept so that lists of recently deleted objects can show it. */
        DELETED
    }

    private final Repository.Type type;
    private final String id;
    private final ObjectNode json;
    private final State state;
    private final boolean dirty;
    private final long modified;

    /**
     * Takes every value as given; a null type or state only fails later, with
     * NullPointerException, when SyncStore writes the object.
     */
    public SyncObject(Repository.Type type, String id, ObjectNode json, State state, boolean dirty, long modified) {
        this.type = type;
        this.id = id;
        this.json = json;
        this.state = state;
        this.dirty = dirty;
        this.modified = modified;
    }

    public Repository.Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /** The stored JSON (a copy for each read of the store). */
    public ObjectNode getJson() {
        // The node itself, not a copy: changing it changes what this object would write.
        return json;
    }

    public State getState() {
        return state;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** When the device last changed the object (epoch ms); 0 for objects as the server sent them. */
    public long getModified() {
        return modified;
    }

    public boolean isDeleted() {
        // Deleted objects stay stored until SyncStore.delete removes the row; count() leaves them
        // out.
        return state == State.DELETED;
    }
}
