package com.zendelix.sdk.objects.platformdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The outdoor qualifications of a country, in groups (JSON via ObjectMappers).
 */
public class OutdoorQualificationCountry {

    private String title;
    /**
     * Starts empty, so the getter returns an empty list when the JSON has no subTypes.
     */
    private List<OutdoorQualificationGroup> subTypes = new ArrayList<>();

    private OutdoorQualificationCountry() {
    }

    public String getTitle() {
        return title;
    }

    /** The qualification groups of the country. */
    public List<OutdoorQualificationGroup> getSubTypes() {
        return subTypes;
    }
}
