package com.zendelix.sdk.objects.offlinemap;

import com.zendelix.sdk.objects.ooi.RelatedOoi;

public class OfflineMap {

    private RelatedOoi relatedObject;

    /** The content object the map was saved for; may be null. */
    public RelatedOoi getRelatedObject() {
        return relatedObject;
    }
}
