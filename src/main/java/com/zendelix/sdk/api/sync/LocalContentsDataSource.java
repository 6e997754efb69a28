package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.OA;

/**
 * The SDK's local (on-device) contents data source. It is linked to its SDK instance; nothing queries
 * it yet.
 */
public class LocalContentsDataSource {

    private OA oa;

    /**
     * A later call replaces the linked SDK instance.
     */
    public void setOA(OA oa) {
        this.oa = oa;
    }
}
