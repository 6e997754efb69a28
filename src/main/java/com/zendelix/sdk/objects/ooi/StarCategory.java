package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The official star rating of a lodging; "superior" classes count half a star more, e.g. 3.5
 * (JSON via ObjectMappers).
 */
public class StarCategory {

    /**
     * stars() is not a bean getter, so without this annotation Jackson would not map the field.
     */
    @JsonProperty("stars")
    private double stars;

    private StarCategory() {
    }

    public double stars() {
        return stars;
    }
}
