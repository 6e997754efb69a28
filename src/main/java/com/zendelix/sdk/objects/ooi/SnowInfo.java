package com.zendelix.sdk.objects.ooi;

/**
 * Snow conditions of a ski resort (JSON via ObjectMappers).
 */
public class SnowInfo {

    private int snowfallTotalTop;

    private SnowInfo() {
    }

    /** Snow depth at the top station, centimetres. */
    public int getSnowfallTotalTop() {
        return snowfallTotalTop;
    }
}
