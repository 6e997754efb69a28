package com.zendelix.sdk.api.sync.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's store of the user's objects (SQLite). Table {@code objects} holds one row per
 * repository and object id: the object's JSON, its {@link SyncObject.State}, whether the server
 * still lacks a change ({@code dirty}) and when the device last changed it. Table
 * {@code sync_values} holds named values of the sync (download positions, timestamps, settings).
 */
public class SyncStore extends SQLiteOpenHelper {

    private static final String NAME = "oasdk-sync.db";
    /**
     * Raising this calls onUpgrade, which changes nothing, so existing tables would keep their
     * present columns.
     */
    private static final int VERSION = 1;

    private static final String OBJECTS = "objects";
    private static final String VALUES = "sync_values";

    /**
     * The order matches the column indexes query() reads, 0 to 5.
     */
    private static final String[] OBJECT_COLUMNS = {"repository", "id", "json", "state", "dirty", "modified"};

    public SyncStore(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key (repository, id) is what makes put() replace a row rather than add a
        // second one.
        db.execSQL("CREATE TABLE " + OBJECTS + " ("
                + "repository TEXT NOT NULL, "
                + "id TEXT NOT NULL, "
                + "json TEXT NOT NULL, "
                + "state TEXT NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "modified INTEGER NOT NULL, "
                + "PRIMARY KEY (repository, id))");
        db.execSQL("CREATE TABLE " + VALUES + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }

    /** @return the stored object (deleted ones too), or null */
    public SyncObject get(Repository.Type type, String id) {
        // The primary key allows at most one matching row.
        final List<SyncObject> objects = query("repository = ? AND id = ?", type.mIdentifier, id);

        return objects.isEmpty() ? null : objects.get(0);
    }

    /** @return the stored objects of a repository, deleted ones too, in the order they were stored */
    public List<SyncObject> list(Repository.Type type) {
        return query("repository = ?", type.mIdentifier);
    }

    /** @return the objects of a repository with a change the server lacks */
    public List<SyncObject> dirty(Repository.Type type) {
        return query("repository = ? AND dirty = 1", type.mIdentifier);
    }

    /** @return the number of objects of a repository that are not deleted */
    public int count(Repository.Type type) {
        // Counts by the stored state name, the same text values() writes.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), OBJECTS,
                "repository = ? AND state != ?", new String[]{type.mIdentifier, SyncObject.State.DELETED.name()});
    }

    /** @return the ids of the objects with a change the server lacks, by repository */
    public Map<Repository.Type, List<String>> unsyncedIds() {
        final Map<Repository.Type, List<String>> ids = new LinkedHashMap<>();

        // Ordered by rowid, so the ids keep storage order within each repository.
        try (Cursor cursor = getReadableDatabase().query(OBJECTS, new String[]{"repository", "id"},
                "dirty = 1", null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                final Repository.Type type = Repository.Type.from(cursor.getString(0));

                // Rows whose repository identifier Type.from does not know are left out.
                if (type != null) {
                    List<String> list = ids.get(type);
                    if (list == null) {
                        list = new ArrayList<>();
                        ids.put(type, list);
                    }
                    list.add(cursor.getString(1));
                }
            }
        }

        return ids;
    }

    /** Stores the object, replacing a stored one with the same repository and id. */
    public void put(SyncObject object) {
        // CONFLICT_REPLACE deletes the old row and inserts a new one with a new rowid, so a
        // replaced object moves to the end of list() and dirty() order.
        getWritableDatabase().insertWithOnConflict(OBJECTS, null, values(object), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Replaces the stored object only if the device has not changed it since {@code modified}.
     *
     * @return whether it was replaced
     */
    public boolean replaceIfUnchanged(SyncObject object, long modified) {
        // Writes only while the row's modified still equals the given value, so a device change
        // made meanwhile is kept. Example: read at 1000, the user edits it to 1500, then a write
        // based on 1000 updates no row and returns false. Also false when the row is gone. An
        // update keeps the rowid and so the object's place in order.
        return getWritableDatabase().update(OBJECTS, values(object), "repository = ? AND id = ? AND modified = ?",
                new String[]{object.getType().mIdentifier, object.getId(), Long.toString(modified)}) > 0;
    }

    /** Removes the object from the store. */
    public void delete(Repository.Type type, String id) {
        getWritableDatabase().delete(OBJECTS, "repository = ? AND id = ?", new String[]{type.mIdentifier, id});
    }

    /** @return a stored value, or null */
    public String getValue(String name) {
        try (Cursor cursor = getReadableDatabase().query(VALUES, new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Stores a value; null removes it. */
    public void setValue(String name, String value) {
        if (value == null) {
            // Deleting rather than storing null makes getValue's null mean both never set and
            // removed.
            getWritableDatabase().delete(VALUES, "name = ?", new String[]{name});
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(VALUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Removes all objects and values. */
    public void clear() {
        final SQLiteDatabase db = getWritableDatabase();

        // Both tables are emptied together or neither is.
        db.beginTransaction();
        try {
            db.delete(OBJECTS, null, null);
            db.delete(VALUES, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<SyncObject> query(String selection, String... args) {
        final List<SyncObject> objects = new ArrayList<>();

        try (Cursor cursor = getReadableDatabase().query(OBJECTS, OBJECT_COLUMNS, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // Each read parses fresh JSON, so changes to a returned object's JSON stay out of
                // the store until put. A state text no constant matches makes valueOf throw
                // IllegalArgumentException, so renaming a State constant breaks reading stored
                // rows.
                objects.add(new SyncObject(
                        Repository.Type.from(cursor.getString(0)),
                        cursor.getString(1),
                        parse(cursor.getString(2)),
                        SyncObject.State.valueOf(cursor.getString(3)),
                        cursor.getInt(4) != 0,
                        cursor.getLong(5)));
            }
        }

        return objects;
    }

    private static ContentValues values(SyncObject object) {
        final ContentValues values = new ContentValues();

        values.put("repository", object.getType().mIdentifier);
        values.put("id", object.getId());
        values.put("json", object.getJson().toString());
        // Stored by enum name; count() and reading back both rely on it.
        values.put("state", object.getState().name());
        values.put("dirty", object.isDirty() ? 1 : 0);
        values.put("modified", object.getModified());

        return values;
    }

    private static ObjectNode parse(String json) {
        try {
            // Stored JSON that is not an object fails the cast with ClassCastException; unreadable
            // JSON becomes IllegalStateException.
            return (ObjectNode) ObjectMappers.getSharedMapper().readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable stored object", e);
        }
    }
}
