package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.SyncStore;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A repository of objects of one model class, kept as JSON in the {@link SyncStore}. Changes made
 * on the device are stored at once and marked dirty; {@link #sync} first sends them
 * ({@code POST v2/sync/<repository>} with {@code items} and {@code deleted}), then fetches what
 * changed on the server since the last sync ({@code GET v2/sync/<repository>?since=}).
 *
 * @param <T> the model class of the objects
 */
public abstract class ObjectRepository<T> extends Repository {

    /** Property of an object that keeps it on the device while false (see {@link SyncUtils}). */
    static final String PROPERTY_SYNC_ALLOWED = "syncAllowed";

    /**
     * Key prefix of the stored time of the last download, one per repository: "since:" plus the
     * identifier, e.g. "since:pois".
     */
    private static final String VALUE_SINCE = "since:";
    /**
     * Property names the mapper writes for each model class. They are worked out once per class
     * and shared by every repository of that class.
     */
    private static final Map<Class<?>, Set<String>> KNOWN_PROPERTIES = new ConcurrentHashMap<>();

    /**
     * Shared by all repositories so that no two device changes get the same modified time. Only
     * nextModified reads or writes it, under the class lock.
     */
    private static long lastModified;

    private final Class<T> objectClass;
    /**
     * JSON of new objects by id, kept until the object is first saved (see draft and save).
     */
    private final Map<String, ObjectNode> drafts = new ConcurrentHashMap<>();

    protected ObjectRepository(RepositoryManager manager, Type type, Class<T> objectClass) {
        super(manager, type);
        this.objectClass = objectClass;
    }

    /**
     * Stores objects of an earlier version of the SDK as objects made on the device, so that the
     * next sync sends them. Objects already stored are left as they are.
     */
    public void importItems(List<ObjectNode> items) {
        for (ObjectNode item : items) {
            // An item without id is skipped.
            final String id = item.path("id").asText(null);

            // Rows already stored, deleted ones included, are never overwritten by imported items.
            if (id != null && store().get(getType(), id) == null) {
                save(id, item);
            }
        }
    }

    protected SyncStore store() {
        return manager.getStore();
    }

    protected static ObjectMapper mapper() {
        return ObjectMappers.getSharedMapper();
    }

    protected T read(ObjectNode json) {
        return mapper().convertValue(json, objectClass);
    }

    protected static ObjectNode toJson(Object object) {
        return mapper().valueToTree(object);
    }

    protected static String newId() {
        return UUID.randomUUID().toString();
    }

    protected <R> BaseRequest<R> request(Block<R> block) {
        return new LocalRequest<>(block);
    }

    /** @return a request for the stored object with this id, null when it is not stored */
    public BaseRequest<T> loadItem(String id) {
        return request(() -> item(id));
    }

    /**
     * @return a request that stores the object on the device (sent with the next sync), answering
     * the stored object; an object without id gets a new one
     */
    public BaseRequest<T> saveItem(T object) {
        final ObjectNode json = toJson(object);
        // The JSON and the id are taken when the request is made. Changes to the object after this
        // call are not saved.
        final String id = json.hasNonNull("id") ? json.get("id").asText() : newId();

        return request(() -> save(id, json));
    }

    /** @return a request that marks the objects deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteItems(List<String> ids) {
        return request(() -> delete(ids));
    }

    /** @return the stored object with this id unless it is deleted, or null */
    protected SyncObject liveRow(String id) {
        final SyncObject object = id != null ? store().get(getType(), id) : null;

        return object != null && !object.isDeleted() ? object : null;
    }

    protected List<SyncObject> liveRows() {
        final List<SyncObject> rows = new ArrayList<>();

        for (SyncObject object : store().list(getType())) {
            if (!object.isDeleted()) {
                rows.add(object);
            }
        }

        return rows;
    }

    /** @return the stored object with this id unless it is deleted, or null */
    protected T item(String id) {
        final SyncObject object = liveRow(id);

        return object != null ? read(object.getJson()) : null;
    }

    /** @return the stored object changed last on the device, null when none is stored */
    protected T latest() {
        SyncObject latest = null;
        for (SyncObject row : liveRows()) {
            // Only a strictly later time replaces the pick, so on equal times the first row wins.
            // Downloaded rows have time 0, so any device change is later than them.
            if (latest == null || row.getModified() > latest.getModified()) {
                latest = row;
            }
        }
        return latest != null ? read(latest.getJson()) : null;
    }

    /** @return the number of objects that are not deleted */
    protected int count() {
        return store().count(getType());
    }

    /** @return whether the object with this id was made new on the device and is not stored yet */
    public boolean isDraft(String id) {
        return drafts.containsKey(id);
    }

    /**
     * Keeps the JSON of a new object made from values the model class does not hold, so that
     * saving the object later stores them with it.
     */
    protected T draft(ObjectNode json) {
        // The JSON must hold the id the object will be saved under, because save takes the draft
        // out by that id.
        drafts.put(json.path("id").asText(), json);
        return read(json);
    }

    /**
     * Stores an object as changed on the device: its JSON replaces the stored one, except for
     * properties the model class does not know (e.g. the items of a basket), which are kept.
     *
     * @return the stored object
     */
    protected T save(String id, ObjectNode json) {
        // Every read-modify-write of stored rows locks the one store. Saves, deletes, uploads and
        // downloads of all repositories therefore never interleave.
        synchronized (store()) {
            final SyncObject existing = store().get(getType(), id);
            // The draft is taken out only when nothing is stored under the id. A draft for an id
            // that is already stored stays in the map.
            final ObjectNode base = existing != null ? existing.getJson() : drafts.remove(id);
            // The merge works on a copy, so the caller's JSON is left as it was.
            final ObjectNode merged = json.deepCopy();

            if (base != null) {
                final Set<String> known = knownProperties();
                final Iterator<Map.Entry<String, JsonNode>> fields = base.fields();

                while (fields.hasNext()) {
                    final Map.Entry<String, JsonNode> field = fields.next();

                    // A property of the old JSON survives only when the new JSON lacks it and the
                    // model class cannot hold it. Example: base {id, title:"A", items:[…]} and new
                    // {id, title:"B"} with title known and items unknown give {id, title:"B",
                    // items:[…]}. Known properties missing from the new JSON stay dropped.
                    if (!merged.has(field.getKey()) && !known.contains(field.getKey())) {
                        merged.set(field.getKey(), field.getValue());
                    }
                }
            }

            // Set last, so this id wins over any id inside the JSON.
            merged.put("id", id);

            // A row never sent stays CREATED through later saves. A stored row, a deleted one
            // included, becomes UPDATED.
            final SyncObject.State state = existing == null || existing.getState() == SyncObject.State.CREATED
                    ? SyncObject.State.CREATED
                    : SyncObject.State.UPDATED;

            store().put(new SyncObject(getType(), id, merged, state, true, nextModified()));
            // Saving a deleted object again is announced as a creation.
            broadcast(existing == null || existing.isDeleted() ? Broadcast.ACTION_CREATE : Broadcast.ACTION_UPDATE, id);

            return read(merged);
        }
    }

    /**
     * Marks the objects as deleted on the device; the next sync tells the server.
     *
     * @return whether any of them was stored
     */
    protected boolean delete(Collection<String> ids) {
        boolean deleted = false;

        synchronized (store()) {
            for (String id : ids) {
                // Unknown and already deleted ids are skipped, so they are neither rewritten nor
                // announced again.
                final SyncObject existing = liveRow(id);

                if (existing != null) {
                    // The JSON is kept with the DELETED state. The row stays dirty until the
                    // deletion is sent.
                    store().put(new SyncObject(getType(), id, existing.getJson(), SyncObject.State.DELETED, true, nextModified()));
                    broadcast(Broadcast.ACTION_DELETE, id);
                    deleted = true;
                }
            }
        }

        return deleted;
    }

    /**
     * @return whether the user may change the object: it is stored here, the signed-in user
     * wrote it, or its meta grants the update
     */
    protected boolean isUpdatable(OoiDetailed object) {
        if (liveRow(object.getId()) != null || manager.isAuthoredByUser(object)) {
            return true;
        }

        final Meta meta = object.getMeta();

        return meta != null && meta.getPermissions() != null && meta.getPermissions().contains(Permission.UPDATE);
    }

    /** Whether the repository sends the device's changes; false for objects only the server makes. */
    protected boolean uploads() {
        return true;
    }

    /** @return the changed objects to send: the dirty ones, except those kept on the device */
    protected List<SyncObject> pendingUploads() {
        final List<SyncObject> pending = new ArrayList<>();

        for (SyncObject object : store().dirty(getType())) {
            // A missing syncAllowed counts as true. Deletions are sent whatever the flag says.
            if (object.isDeleted() || object.getJson().path(PROPERTY_SYNC_ALLOWED).asBoolean(true)) {
                pending.add(object);
            }
        }

        return pending;
    }

    @Override
    protected SyncError performSync(SyncApi api, boolean fullSync) throws IOException {
        // Without a token no request is made. A repository with nothing to send reports success.
        if (api.token() == null) {
            // Nobody is signed in (or the sign-in failed): only the device's unsent changes need one.
            return uploads() && !pendingUploads().isEmpty() ? SyncError.NOT_LOGGED_IN : null;
        }

        // Upload comes first. Sent rows become clean, so the following download may replace them
        // with the server's version, while download leaves dirty rows alone.
        if (uploads()) {
            final SyncError error = upload(api);

            if (error != null) {
                return error;
            }
        }

        if (isSyncCancelled()) {
            return SyncError.SYNC_CANCELLED;
        }

        return download(api, fullSync);
    }

    /** Sends the device's changes; the server's stored versions replace the sent ones. */
    protected SyncError upload(SyncApi api) throws IOException {
        final List<SyncObject> pending = pendingUploads();

        if (pending.isEmpty()) {
            return null;
        }

        // Body: {"items": [full JSON of changed objects], "deleted": [ids]}. Both arrays are
        // present even when one is empty.
        final ObjectNode body = mapper().createObjectNode();
        final ArrayNode items = body.putArray("items");
        final ArrayNode deleted = body.putArray("deleted");

        for (SyncObject object : pending) {
            if (object.isDeleted()) {
                deleted.add(object.getId());
            } else {
                items.add(object.getJson());
            }
        }

        // E.g. "sync/pois".
        final SyncApi.Answer answer = api.post("sync/" + getType().mIdentifier, body);

        if (!answer.isSuccessful()) {
            return answer.isUnauthorized() ? SyncError.NOT_LOGGED_IN : SyncError.SERVER_ERROR;
        }

        // The server's versions by id. Results that are not objects or lack an id are ignored. A
        // sent object missing from the results keeps the JSON that was sent.
        final Map<String, ObjectNode> stored = new HashMap<>();
        for (JsonNode result : answer.results()) {
            if (result.isObject() && result.hasNonNull("id")) {
                stored.put(result.get("id").asText(), (ObjectNode) result);
            }
        }

        synchronized (store()) {
            for (SyncObject object : pending) {
                final boolean replaced;

                if (object.isDeleted()) {
                    // Each row is written back with the modified time it had when it was
                    // collected, and that same time is passed as the expected one. A save made
                    // during the request got a newer time from nextModified.
                    replaced = store().replaceIfUnchanged(new SyncObject(getType(), object.getId(), object.getJson(),
                            SyncObject.State.DELETED, false, object.getModified()), object.getModified());
                } else {
                    final ObjectNode json = stored.containsKey(object.getId()) ? stored.get(object.getId()) : object.getJson();

                    replaced = store().replaceIfUnchanged(new SyncObject(getType(), object.getId(), json,
                            SyncObject.State.SYNCED, false, object.getModified()), object.getModified());
                }

                // Only objects still live are announced, because the server's version may differ
                // from the one shown.
                if (replaced && !object.isDeleted()) {
                    broadcast(Broadcast.ACTION_UPDATE, object.getId());
                }
            }
        }

        return null;
    }

    /**
     * Fetches the user's objects the server changed since the last download (all of them for a
     * full sync) and the ids it deleted. Objects with changes the server lacks are left alone.
     */
    protected SyncError download(SyncApi api, boolean fullSync) throws IOException {
        final String sinceName = VALUE_SINCE + getType().mIdentifier;
        // "0" asks for everything. It is used for a full sync and while no download has stored a
        // time.
        final String since = fullSync || store().getValue(sinceName) == null ? "0" : store().getValue(sinceName);

        final SyncApi.Answer answer = api.get("sync/" + getType().mIdentifier, "since", since);

        if (!answer.isSuccessful()) {
            return answer.isUnauthorized() ? SyncError.NOT_LOGGED_IN : SyncError.SERVER_ERROR;
        }

        // Nothing from this answer is stored and the since value is unchanged, so the next sync
        // fetches the same changes.
        if (isSyncCancelled()) {
            return SyncError.SYNC_CANCELLED;
        }

        final Set<String> received = new HashSet<>();

        synchronized (store()) {
            for (JsonNode result : answer.results()) {
                if (!result.isObject() || !result.hasNonNull("id")) {
                    continue;
                }

                final String id = result.get("id").asText();
                final SyncObject existing = store().get(getType(), id);
                // Dirty objects count as received too, so the full-download pass below does not
                // list them as removed.
                received.add(id);

                // A dirty row keeps the device's change until it is sent. A deleted row already
                // sent is replaced when the server still returns the object, and announced as
                // created.
                if (existing == null || !existing.isDirty()) {
                    // Modified 0 puts downloaded rows behind every device change in latest().
                    store().put(new SyncObject(getType(), id, (ObjectNode) result, SyncObject.State.SYNCED, false, 0));
                    broadcast(existing == null || existing.isDeleted() ? Broadcast.ACTION_CREATE : Broadcast.ACTION_UPDATE, id);
                }
            }

            final Set<String> removed = new HashSet<>();
            for (JsonNode id : answer.json.path("deleted")) {
                removed.add(id.asText());
            }

            // A full download lists every object the server has: the others are gone there.
            if ("0".equals(since)) {
                for (SyncObject object : store().list(getType())) {
                    if (!received.contains(object.getId())) {
                        removed.add(object.getId());
                    }
                }
            }

            for (String id : removed) {
                final SyncObject existing = store().get(getType(), id);

                // Dirty objects are still to be sent; deleted ones stay for the recently deleted lists.
                if (existing != null && !existing.isDirty() && !existing.isDeleted()) {
                    store().delete(getType(), id);
                    broadcast(Broadcast.ACTION_DELETE, id);
                }
            }
        }

        // The since value moves only after the answer is stored. Without serverTime the old value
        // stays and the same range is fetched again.
        if (answer.json.hasNonNull("serverTime")) {
            store().setValue(sinceName, answer.json.get("serverTime").asText());
        }

        return null;
    }

    /**
     * Two threads may compute the set at once. Both get the same names, and the last put wins.
     */
    private Set<String> knownProperties() {
        Set<String> known = KNOWN_PROPERTIES.get(objectClass);

        if (known == null) {
            known = new HashSet<>();

            // The names come from the serialization view, i.e. the JSON property names, which may
            // differ from the Java field names.
            final BeanDescription description = mapper().getSerializationConfig()
                    .introspect(mapper().constructType(objectClass));
            for (BeanPropertyDefinition property : description.findProperties()) {
                known.add(property.getName());
            }

            KNOWN_PROPERTIES.put(objectClass, known);
        }

        return known;
    }

    /** @return now, or later than the last value, so that each change has its own time */
    private static synchronized long nextModified() {
        // Example: two calls within the millisecond 1000 give 1000 and 1001. If the clock goes
        // back, times keep rising from the last value.
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        return lastModified;
    }
}
