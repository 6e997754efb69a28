package com.zendelix.sdk.objects.ooi;

/**
 * Snow conditions of a ski resort (JSON via ObjectMappers).
 */
public class SnowInfo {

    /**
     * Ints, so a missing value reads as 0 and cannot be told apart from a real 0 cm.
     */
    private int snowfallTotalTop;
    private int snowfallTotalBase;
    private int snowfallTop;
    private int snowfallBase;
    private String snowQualityTop;
    private String snowQualityBase;
    /**
     * Text as sent, not parsed.
     */
    private String lastSnowfall;

    private SnowInfo() {
    }

    /** Snow depth at the top station, centimetres. */
    public int getSnowfallTotalTop() {
        return snowfallTotalTop;
    }

    /** Snow depth at the valley station, centimetres. */
    public int getSnowfallTotalBase() {
        return snowfallTotalBase;
    }

    /** Fresh snow at the top station, centimetres. */
    public int getSnowfallTop() {
        return snowfallTop;
    }

    /** Fresh snow at the valley station, centimetres. */
    public int getSnowfallBase() {
        return snowfallBase;
    }

    /** The snow quality at the top station; empty when not reported. */
    public String getSnowQualityTop() {
        // Never null. Callers can use the result without a null check.
        return snowQualityTop != null ? snowQualityTop : "";
    }

    /** The snow quality at the valley station; empty when not reported. */
    public String getSnowQualityBase() {
        return snowQualityBase != null ? snowQualityBase : "";
    }

    /** The date of the last snowfall, or null. */
    public String getLastSnowfall() {
        return lastSnowfall;
    }
}
