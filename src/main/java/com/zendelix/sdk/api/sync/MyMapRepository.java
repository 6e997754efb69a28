/*
 * Mirrors the objects listed in the MY_MAP basket as snippets in the device store, so the map can
 * show them offline. The sync reads the basket's item ids and fetches all their snippets in one
 * request. It stores each snippet as synced, broadcasting create or update, then deletes every
 * stored snippet the answer did not include. Nothing is sent to the server from here; each sync
 * rebuilds this store from the basket.
 */
package com.zendelix.sdk.api.sync;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The objects on the user's map: the snippets of the objects in the {@link
 * BasketsRepository.BasketId#MY_MAP} basket, fetched by the sync ({@code GET v2/snippets/<ids>})
 * so that the map can show them offline.
 */
public class MyMapRepository extends ObjectRepository<OoiSnippet> {

    MyMapRepository(RepositoryManager manager) {
        super(manager, Type.MY_MAP, OoiSnippet.class);
    }

    /** @return the number of objects on the user's map */
    public int getCount() {
        return count();
    }

    @Override
    protected SyncError performSync(SyncApi api, boolean fullSync) throws IOException {
        final List<String> ids = new ArrayList<>();
        final SyncObject basket = manager.getStore().get(Type.BASKETS, BasketsRepository.BasketId.MY_MAP.getLocalId());

        // A missing or deleted basket leaves ids empty, so no request is made and the removal loop
        // below clears every stored snippet.
        if (basket != null && !basket.isDeleted()) {
            for (JsonNode item : basket.getJson().path("items")) {
                if (item.hasNonNull("id")) {
                    ids.add(item.get("id").asText());
                }
            }
        }

        // Holds the ids the server answered with. Any id asked for but not returned is removed
        // below.
        final Set<String> received = new HashSet<>();

        if (!ids.isEmpty()) {
            // All ids go comma-joined into one path, e.g. items a and b give snippets/a,b.
            final SyncApi.Answer answer = api.get("snippets/" + TextUtils.join(",", ids));

            if (!answer.isSuccessful()) {
                return answer.isUnauthorized() ? SyncError.NOT_LOGGED_IN : SyncError.SERVER_ERROR;
            }

            if (isSyncCancelled()) {
                return SyncError.SYNC_CANCELLED;
            }

            synchronized (store()) {
                for (JsonNode snippet : answer.results()) {
                    if (snippet.isObject() && snippet.hasNonNull("id")) {
                        final String id = snippet.get("id").asText();
                        final boolean known = store().get(getType(), id) != null;

                        received.add(id);
                        // Stored as synced and not dirty, replacing any earlier copy wholesale.
                        store().put(new SyncObject(getType(), id, (ObjectNode) snippet, SyncObject.State.SYNCED, false, 0));
                        broadcast(known ? Broadcast.ACTION_UPDATE : Broadcast.ACTION_CREATE, id);
                    }
                }
            }
        }

        synchronized (store()) {
            for (SyncObject object : store().list(getType())) {
                if (!received.contains(object.getId())) {
                    store().delete(getType(), object.getId());
                    broadcast(Broadcast.ACTION_DELETE, object.getId());
                }
            }
        }

        // Null means the sync succeeded.
        return null;
    }
}
