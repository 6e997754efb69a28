package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's images. Over mobile networks they are only sent when the user allows it
 * ({@link RepositoryManager.BoolSyncSetting#SYNC_IMAGES_WITH_MOBILE_DATA}).
 */
public class ImagesRepository extends ObjectRepository<Image> {

    /** Bundle key of a new image: the URI of the image file on the device. */
    private static final String EXTRA_IMAGE_URI = "image_uri";
    /** Bundle key of a new image: the id of the object it shows. */
    private static final String EXTRA_PARENT_ID = "parent_id";

    ImagesRepository(RepositoryManager manager) {
        super(manager, Type.IMAGES, Image.class);
    }

    /** @return a request for the number of stored images */
    public BaseRequest<Integer> getCountRequest() {
        return request(this::count);
    }

    /**
     * @return a new image, not stored yet, for the file {@code image_uri} of the object
     * {@code parent_id}; both are stored with it (as {@code localUri} and {@code parentId})
     * when it is saved
     */
    public Image newItem(Bundle extras) {
        final ObjectNode json = mapper().createObjectNode();

        // The caller may pass an id in the extras; otherwise a new local id is made.
        json.put("id", extras.getString("id", newId()));
        json.put("type", "image");
        // A missing uri or parent key puts a null value into the JSON.
        json.put("localUri", extras.getString(EXTRA_IMAGE_URI));
        json.put("parentId", extras.getString(EXTRA_PARENT_ID));

        // A draft only; nothing is stored until the image is saved.
        return draft(json);
    }

    @Override
    protected List<SyncObject> pendingUploads() {
        // The setting is checked first, so connectivity is only queried when mobile data is not
        // allowed. Otherwise the empty list means this sync sends no images.
        if (manager.get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)
                || ConnectivityUtils.isWifiAvailable(manager.getContext())) {
            return super.pendingUploads();
        }

        return new ArrayList<>();
    }
}
