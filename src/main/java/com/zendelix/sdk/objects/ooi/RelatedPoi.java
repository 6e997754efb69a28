package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * A POI linked to a tour, with the ways it relates to the tour (JSON via ObjectMappers).
 */
public class RelatedPoi {

    /** How a POI relates to a tour. */
    public enum Relation {
        /** The POI is shown on the tour's elevation profile. */
        IS_ELEVATION_PROFILE
    }

    private String id;
    /**
     * There is no getter, so this annotation is what maps the field.
     */
    @JsonProperty("relations")
    private Set<Relation> relations;

    private RelatedPoi() {
    }

    public String getId() {
        return id;
    }

    /** True when the POI has the given relation to the tour. */
    public boolean hasRelation(Relation relation) {
        // A null set, when the JSON has no relations, reads as no relation instead of throwing.
        return relations != null && relations.contains(relation);
    }
}
