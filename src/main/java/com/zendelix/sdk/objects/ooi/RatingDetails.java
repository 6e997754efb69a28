package com.zendelix.sdk.objects.ooi;

/**
 * How many ratings of a content object gave one to five stars (JSON via ObjectMappers).
 */
public class RatingDetails {

    /**
     * Counts per star, each 0 when absent. For counts 2, 0, 1, 4, 3 there are 10 ratings and the
     * average is (2 + 3 + 16 + 15) / 10 = 3.6.
     */
    private int oneStar;
    private int twoStar;
    private int threeStar;
    private int fourStar;
    private int fiveStar;

    private RatingDetails() {
    }

    public int getOneStar() {
        return oneStar;
    }

    public int getTwoStar() {
        return twoStar;
    }

    public int getThreeStar() {
        return threeStar;
    }

    public int getFourStar() {
        return fourStar;
    }

    public int getFiveStar() {
        return fiveStar;
    }
}
