package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Counts shown for a user or an organization (JSON via ObjectMappers).
 */
public class Stats {

    /**
     * Both counts are 0 when the JSON omits them.
     */
    private int publishedToursCount;
    private int activeAuthorsCount;

    private Stats() {
    }

    public int getPublishedToursCount() {
        return publishedToursCount;
    }

    public int getActiveAuthorsCount() {
        return activeAuthorsCount;
    }
}
