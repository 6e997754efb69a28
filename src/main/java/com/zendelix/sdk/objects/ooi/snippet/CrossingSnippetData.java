package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.navigation.Crossing;

/**
 * A crossing of a route an {@link OtherSnippet} shows (JSON via ObjectMappers).
 */
public class CrossingSnippetData extends OtherSnippetData {

    private Crossing crossing;

    private CrossingSnippetData() {
        // The class fixes the type, so the data always matches the CROSSING constant.
        super(Type.CROSSING);
    }

    /** May be null. */
    public Crossing getCrossing() {
        return crossing;
    }
}
