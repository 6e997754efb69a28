package com.zendelix.sdk.objects.ooi;

/**
 * One way type of a tour's way type legend with its colour and total length (JSON via
 * ObjectMappers).
 */
public class LegendEntry {

    /**
     * Element titles refer to this title; match them to colour a tour's stretches.
     */
    private String title;
    private String color;
    private double length;

    private LegendEntry() {
    }

    public String getTitle() {
        return title;
    }

    /** A colour string such as "#ff0000". */
    public String getColor() {
        return color;
    }

    /** Metres. */
    public double getLength() {
        return length;
    }
}
