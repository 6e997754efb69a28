/*
 * Holds the lift counts of a ski resort, overall and for six lift kinds, each as an open and a
 * total figure. It has no builder or setters, so values come from JSON mapping into the private
 * fields. The counts are primitive ints, so a figure missing from the JSON reads as 0 rather than
 * null.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * How many lifts of a ski resort there are and how many are open, in all and by kind (JSON via
 * ObjectMappers).
 */
public class LiftsInfo {

    /**
     * The overall pair, kept as sent; it is not computed from the per-kind pairs below.
     */
    private int open;
    private int total;
    private int gondolaOpen;
    private int gondolaTotal;
    private int cabinOpen;
    private int cabinTotal;
    private int chairOpen;
    private int chairTotal;
    private int dragOpen;
    private int dragTotal;
    private int conveyorBeltOpen;
    private int conveyorBeltTotal;
    private int railwayOpen;
    private int railwayTotal;

    private LiftsInfo() {
    }

    public int getOpen() {
        return open;
    }

    public int getTotal() {
        return total;
    }

    public int getGondolaOpen() {
        return gondolaOpen;
    }

    public int getGondolaTotal() {
        return gondolaTotal;
    }

    public int getCabinOpen() {
        return cabinOpen;
    }

    public int getCabinTotal() {
        return cabinTotal;
    }

    public int getChairOpen() {
        return chairOpen;
    }

    public int getChairTotal() {
        return chairTotal;
    }

    public int getDragOpen() {
        return dragOpen;
    }

    public int getDragTotal() {
        return dragTotal;
    }

    public int getConveyorBeltOpen() {
        return conveyorBeltOpen;
    }

    public int getConveyorBeltTotal() {
        return conveyorBeltTotal;
    }

    public int getRailwayOpen() {
        return railwayOpen;
    }

    public int getRailwayTotal() {
        return railwayTotal;
    }
}
