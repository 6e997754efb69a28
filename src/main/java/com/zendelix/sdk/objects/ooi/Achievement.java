package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.ooi.verbose.Challenge;

/**
 * A badge a user earned by completing a challenge (JSON via ObjectMappers).
 */
public class Achievement {

    private String title;
    private String achievedAt;
    /**
     * The badge images are not stored here; they come from this challenge's images.
     */
    private Challenge achievement;

    private Achievement() {
    }

    public String getTitle() {
        return title;
    }

    /** ISO 8601 time the challenge was completed. */
    public String getAchievedAt() {
        return achievedAt;
    }

    /** The completed challenge; its images hold the badge. */
    public Challenge getAchievement() {
        return achievement;
    }
}
