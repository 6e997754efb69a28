package com.zendelix.sdk.objects.ooi;

/**
 * Who runs a hut (JSON via ObjectMappers).
 */
public class LandlordInfo {

    /**
     * Only a name is carried; no contact details.
     */
    private String name;

    private LandlordInfo() {
    }

    public String getName() {
        return name;
    }
}
