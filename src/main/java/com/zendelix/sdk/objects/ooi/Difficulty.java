package com.zendelix.sdk.objects.ooi;

/**
 * A difficulty grade on a named scale (e.g. a climbing scale), as text (JSON via ObjectMappers).
 */
public class Difficulty {

    private String type;
    private String value;

    private Difficulty() {
    }

    /** The scale, e.g. "defaultDifficultyScale". */
    public String getType() {
        return type;
    }

    /**
     * A grade in the notation of getType()'s scale, so compare values only within one scale.
     */
    public String getValue() {
        return value;
    }
}
