package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The maps the user saved for offline use, with the devices that hold them. Creating, changing and
 * deleting a map is stored on the device and sent to the server right away when a user is signed
 * in (the next sync sends what could not be sent).
 */
public class OfflineMapsRepository extends ObjectRepository<OfflineMap> {

    OfflineMapsRepository(RepositoryManager manager) {
        super(manager, Type.OFFLINE_MAPS, OfflineMap.class);
    }

    /**
     * @param extras the map's values: {@code id} (else a new id), {@code title}, {@code map_type},
     *               {@code map_name}, {@code style_name}, {@code sources}, {@code overlay_names},
     *               {@code min_zoom}, {@code max_zoom}, {@code bounding_boxes} and {@code related_object}
     * @return a new offline map, not stored yet; values the model does not hold are stored with it
     * when it is saved
     */
    public OfflineMap newItem(Bundle extras) {
        final ObjectNode json = mapper().createObjectNode();

        // The fallback id is made on every call, but used only when "id" is absent or null.
        json.put("id", extras.getString("id", newId()));
        json.put("title", extras.getString("title"));
        // Written the way the shared mapper writes the value. Without a map_type the JSON has no
        // mapType.
        final Serializable mapType = extras.getSerializable("map_type");
        if (mapType != null) {
            json.set("mapType", mapper().valueToTree(mapType));
        }
        // Missing zoom levels become 0.
        json.put("minZoom", extras.getInt("min_zoom"));
        json.put("maxZoom", extras.getInt("max_zoom"));

        final ObjectNode mapConfig = json.putObject("mapConfig");
        mapConfig.put("name", extras.getString("map_name"));
        final Serializable style = extras.getSerializable("style_name");
        if (style != null) {
            mapConfig.set("style", mapper().valueToTree(style));
        }
        final ArrayNode sources = mapConfig.putArray("sources");
        for (String source : nonNull(extras.getStringArray("sources"))) {
            sources.add(source);
        }

        final ArrayNode overlays = json.putArray("overlayNames");
        for (String overlay : nonNull(extras.getStringArray("overlay_names"))) {
            overlays.add(overlay);
        }

        final ArrayNode boxes = json.putArray("boundingBoxes");
        final ArrayList<Parcelable> wrappers = extras.getParcelableArrayList("bounding_boxes");
        if (wrappers != null) {
            for (Parcelable wrapper : wrappers) {
                // Entries that are not wrappers, and wrappers without a box, are skipped.
                if (wrapper instanceof BoundingBoxWrapper && ((BoundingBoxWrapper) wrapper).value() != null) {
                    boxes.add(toJson(((BoundingBoxWrapper) wrapper).value()));
                }
            }
        }

        final String relatedObject = extras.getString("related_object");
        if (relatedObject != null) {
            try {
                // related_object is JSON text. Text that cannot be parsed makes newItem throw
                // IllegalArgumentException.
                json.set("relatedObject", mapper().readTree(relatedObject));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Unreadable related_object", e);
            }
        }

        // A new map lists no device yet, so the offline content list does not show it.
        json.putArray("devices");
        json.putObject("meta").putObject("timestamp").put("lastModifiedAt", TimestampUtils.iso8601Timestamp());

        // Kept as a draft, so values OfflineMap cannot hold (e.g. relatedObject) are stored with
        // the first save.
        return draft(json);
    }

    /** @return a request that stores the new map and sends it; yields the stored map */
    public BaseRequest<OfflineMap> create(OfflineMap offlineMap) {
        // Same as update; save tells a new map from a stored one.
        return update(offlineMap);
    }

    /** @return a request that stores the changed map and sends it; yields the stored map */
    public BaseRequest<OfflineMap> update(OfflineMap offlineMap) {
        final ObjectNode json = toJson(offlineMap);

        return request(() -> {
            final OfflineMap stored = save(offlineMap.getId(), json);
            send();
            return stored;
        });
    }

    /** @return a request that gives the stored map a new title and sends that; yields the stored map, or null */
    public BaseRequest<OfflineMap> rename(String mapId, String title) {
        return request(() -> {
            final SyncObject object = liveRow(mapId);
            // The stored JSON is copied before the title is set. An unknown or deleted id yields
            // null, and pending changes are still sent.
            final OfflineMap stored = object != null ? save(mapId, object.getJson().deepCopy().put("title", title)) : null;
            send();
            return stored;
        });
    }

    /** @return a request that marks the maps deleted and sends that; yields whether any was stored */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        return request(() -> {
            final boolean deleted = delete(ids);
            send();
            return deleted;
        });
    }

    /** @return a request for the stored map saved for the object, or null */
    public BaseRequest<OfflineMap> findOfflineMapForOoi(String ooiId) {
        return request(() -> {
            for (SyncObject object : liveRows()) {
                // The first map in store order whose related object has this id wins. A null ooiId
                // throws once any map is stored.
                if (ooiId.equals(object.getJson().path("relatedObject").path("id").asText(null))) {
                    return read(object.getJson());
                }
            }
            return null;
        });
    }

    /** @return a request for the stored map, or null */
    public BaseRequest<OfflineMap> load(String mapId) {
        return request(() -> item(mapId));
    }

    /** Sends the device's changes of offline maps when a user is signed in. */
    private void send() {
        final SyncApi api = manager.createSyncApi();

        if (api.token() == null) {
            return;
        }

        try {
            // The returned error is not acted on. Changes that were not sent stay dirty and go
            // with the next sync.
            upload(api);
        } catch (IOException e) {
            // Logged, not thrown, so the request still yields the stored map.
            getSyncLogger().e(getClass().getSimpleName(), "Sending offline maps failed: " + e);
        }
    }

    private static String[] nonNull(String[] values) {
        return values != null ? values : new String[0];
    }
}
