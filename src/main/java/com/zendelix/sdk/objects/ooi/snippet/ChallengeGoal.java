package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.RelatedOoi;

import java.util.List;

/**
 * What a challenge asks for (JSON via ObjectMappers): for a collecting challenge, the points of
 * interest to visit.
 */
public class ChallengeGoal {

    private List<RelatedOoi> collectingPois;

    /**
     * Only created from JSON; this class has no builder.
     */
    private ChallengeGoal() {
    }

    /** May be null (not a collecting challenge). */
    public List<RelatedOoi> getCollectingPois() {
        return collectingPois;
    }
}
