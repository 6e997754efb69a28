package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.IdObject;

import java.util.List;

/**
 * A badge a challenge awards for the user's profile (JSON via ObjectMappers).
 */
public class ProfileBadge {

    private List<IdObject> images;

    /**
     * Private: instances come only from JSON.
     */
    private ProfileBadge() {
    }

    /** May be null. */
    public List<IdObject> getImages() {
        return images;
    }
}
