package com.zendelix.sdk.api.sync;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.logging.Logger;

import java.io.IOException;

/**
 * A kind of the user's objects that the device keeps and syncs with the server. Changes of its
 * objects are announced with {@link Broadcast} intents through the {@link LocalBroadcastManager}.
 */
public abstract class Repository {

    /** The repositories; {@link #mIdentifier} names one in the sync API ({@code v2/sync/<identifier>}). */
    public enum Type {
        /**
         * The identifier is also the broadcast URI authority and part of the store key of the last
         * download. Changing it changes all three.
         */
        TOURS("tours"),
        TRACKS("tracks"),
        POIS("pois"),
        IMAGES("images"),
        COMMENTS("comments"),
        CONDITIONS("conditions"),
        FACILITIES("facilities"),
        GASTRONOMIES("gastronomies"),
        BASKETS("baskets"),
        STARRED_BASKETS("starredbaskets"),
        MY_MAP("mymap"),
        SOCIAL_GROUPS("socialgroups"),
        CHALLENGES("challenges"),
        OFFLINE_MAPS("offlinemaps"),
        PURCHASES("purchases"),
        USER_PROFILE("userprofile"),
        BUDDY_BEACON("buddybeacon"),
        CONTENT_REACH("contentreach"),
        OFFLINE("offline"),
        TASKS("tasks");

        public final String mIdentifier;

        Type(String identifier) {
            mIdentifier = identifier;
        }

        /** @return the type with this identifier, or null */
        public static Type from(String identifier) {
            // An unknown or null identifier gives null.
            for (Type type : values()) {
                if (type.mIdentifier.equals(identifier)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Intents announcing created, updated and deleted objects: the action tells what happened,
     * the data URI {@code oasdk-sync://<repository>/<object id>} which object.
     */
    public static final class Broadcast {

        public static final String ACTION_CREATE = "com.zendelix.sdk.api.sync.action.CREATE";
        public static final String ACTION_UPDATE = "com.zendelix.sdk.api.sync.action.UPDATE";
        public static final String ACTION_DELETE = "com.zendelix.sdk.api.sync.action.DELETE";

        /** The id that stands for every object of a repository. */
        public static final String ANY_ID = "*";

        private static final String SCHEME = "oasdk-sync";

        private Broadcast() {
        }

        /** @param id an object id, or "*" for all objects of the repository */
        public static IntentFilter createCreateIntentFilterFor(Repository.Type type, String id) {
            return createIntentFilter(ACTION_CREATE, type, id);
        }

        /** @param id an object id, or "*" for all objects of the repository */
        public static IntentFilter createUpdateIntentFilterFor(Repository.Type type, String id) {
            return createIntentFilter(ACTION_UPDATE, type, id);
        }

        /** @param id an object id, or "*" for all objects of the repository */
        public static IntentFilter createDeleteIntentFilterFor(Repository.Type type, String id) {
            return createIntentFilter(ACTION_DELETE, type, id);
        }

        /** @param id an object id, or "*" for a change of the repository as a whole */
        public static Intent createUpdateIntentFor(Repository.Type type, String id) {
            return createIntent(ACTION_UPDATE, type, id);
        }

        static Intent createIntent(String action, Repository.Type type, String id) {
            return new Intent(action, new Uri.Builder()
                    .scheme(SCHEME)
                    .authority(type.mIdentifier)
                    .appendPath(id)
                    .build());
        }

        private static IntentFilter createIntentFilter(String action, Repository.Type type, String id) {
            final IntentFilter filter = new IntentFilter(action);

            filter.addDataScheme(SCHEME);
            // A null port matches any port.
            filter.addDataAuthority(type.mIdentifier, null);

            if (!ANY_ID.equals(id)) {
                // Literal matching, so characters such as "*" in an id are matched as they are.
                filter.addDataPath("/" + id, PatternMatcher.PATTERN_LITERAL);
            }

            return filter;
        }
    }

    protected final RepositoryManager manager;
    private final Type type;
    /**
     * Both fields are volatile because cancelSync runs on another thread than sync.
     */
    private volatile SyncApi runningApi;
    private volatile boolean cancelled;

    protected Repository(RepositoryManager manager, Type type) {
        this.manager = manager;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Logger getSyncLogger() {
        return manager.getSyncLogger();
    }

    /**
     * Syncs the repository with the server, on the calling thread.
     *
     * @param fullSync download all of the user's objects, not only the changes since the last sync
     *                 (a {@link SyncTrigger#isForcedSync() forced} trigger does the same)
     * @return null on success, else what went wrong
     */
    public SyncError sync(SyncTrigger trigger, boolean fullSync) {
        final SyncApi api = manager.createSyncApi();

        // Reset at the start, so a cancel before this sync began does not stop it.
        cancelled = false;
        runningApi = api;

        try {
            return performSync(api, trigger.isForcedSync() || fullSync);
        } catch (JsonProcessingException | RuntimeException e) {
            getSyncLogger().e(getClass().getSimpleName(), "Sync of " + type.mIdentifier + " failed: " + e);
            // A cancel aborts the request, which makes it fail; it is reported as cancelled, not
            // as a failure.
            return cancelled ? SyncError.SYNC_CANCELLED : SyncError.SERVER_ERROR;
        } catch (IOException e) {
            getSyncLogger().e(getClass().getSimpleName(), "Sync of " + type.mIdentifier + " failed: " + e);
            return cancelled ? SyncError.SYNC_CANCELLED : SyncError.NETWORK_ERROR;
        } finally {
            // Cleared so a later cancelSync does not touch a finished request.
            runningApi = null;
        }
    }

    /** Stops a running {@link #sync}: its request is aborted and it returns {@link SyncError#SYNC_CANCELLED}. */
    public void cancelSync() {
        cancelled = true;

        final SyncApi api = runningApi;
        if (api != null) {
            api.cancel();
        }
    }

    protected boolean isSyncCancelled() {
        return cancelled;
    }

    /**
     * Does the sync.
     *
     * @throws IOException when the server cannot be reached or its answer cannot be read
     */
    protected abstract SyncError performSync(SyncApi api, boolean fullSync) throws IOException;

    /** Announces a change of one of the repository's objects. */
    protected void broadcast(String action, String id) {
        // Delivered only within the app's process.
        LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(Broadcast.createIntent(action, type, id));
    }
}
