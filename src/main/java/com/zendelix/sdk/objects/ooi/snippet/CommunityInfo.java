package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.RatingDetails;

/**
 * What the community made of a content object: its average rating, how many ratings it has and how
 * many follow it (JSON via ObjectMappers).
 */
public class CommunityInfo {

    /**
     * Primitives: every count reads as 0 and the rating as 0.0 when the JSON lacks them, so
     * missing data looks like no ratings.
     */
    private double rating;
    private int ratingCount;
    private int conditionCount;
    private int starredCount;
    private RatingDetails ratingDetails;

    /**
     * Only created from JSON; this class has no builder.
     */
    private CommunityInfo() {
    }

    /** The average rating. */
    public double getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    /** How many users follow (starred) the object. */
    public int getConditionCount() {
        return conditionCount;
    }

    public int getStarredCount() {
        return starredCount;
    }

    /** How many of the ratings gave five, four ... one stars; null when not given. */
    public RatingDetails getRatingDetails() {
        return ratingDetails;
    }
}
