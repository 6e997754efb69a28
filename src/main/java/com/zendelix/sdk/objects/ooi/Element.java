package com.zendelix.sdk.objects.ooi;

/**
 * A stretch of a tour on one way type, as fractions of the tour length (JSON via ObjectMappers).
 */
public class Element {

    private String title;
    /**
     * E.g. from 0.25 to 0.5 on an 8000 m tour covers metres 2000 to 4000.
     */
    private double from;
    private double to;

    private Element() {
    }

    /** The way type; matches a {@link LegendEntry#getTitle()}. */
    public String getTitle() {
        return title;
    }

    /** Start, 0 to 1. */
    public double getFrom() {
        return from;
    }

    /** End, 0 to 1. */
    public double getTo() {
        return to;
    }
}
