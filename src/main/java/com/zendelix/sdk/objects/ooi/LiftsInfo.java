package com.zendelix.sdk.objects.ooi;

/**
 * How many lifts of a ski resort there are and how many are open (JSON via ObjectMappers).
 */
public class LiftsInfo {

    private int open;
    private int total;

    private LiftsInfo() {
    }

    public int getOpen() {
        return open;
    }

    public int getTotal() {
        return total;
    }
}
