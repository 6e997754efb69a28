package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;

import java.util.List;

/**
 * A place an {@link OtherSnippet} shows: its address and its coordinates in several formats (JSON
 * via ObjectMappers).
 */
public class LocationSnippetData extends OtherSnippetData {

    private Address address;
    private List<CoordinatesItem> coordinateItems;

    /**
     * Private, so instances come only from JSON; the type is LOCATION from the start, matching the
     * name the parent maps to this class.
     */
    private LocationSnippetData() {
        super(Type.LOCATION);
    }

    /** May be null. */
    public Address getAddress() {
        return address;
    }

    /** May be null. */
    public List<CoordinatesItem> getCoordinateItems() {
        return coordinateItems;
    }
}
