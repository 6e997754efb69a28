package com.zendelix.sdk.objects.platformdata;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of outdoor qualifications of a country, e.g. the mountain guide licenses (JSON via
 * ObjectMappers).
 */
public class OutdoorQualificationGroup {

    private String title;
    /**
     * Starts empty, so the getter returns an empty list when the JSON has no subTypes.
     */
    private List<PlatformDataObject> subTypes = new ArrayList<>();

    private OutdoorQualificationGroup() {
    }

    public String getTitle() {
        return title;
    }

    /** The qualifications of the group. */
    public List<PlatformDataObject> getSubTypes() {
        return subTypes;
    }
}
