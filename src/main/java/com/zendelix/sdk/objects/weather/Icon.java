package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * The weather icon of a forecast (JSON via ObjectMappers): its code and the background color that
 * goes with it.
 */
public class Icon {

    /**
     * The weather conditions, each in a day and a night variant. The raw value is the API's code and
     * names the icon files ("&lt;raw value&gt;&lt;size&gt;&lt;density&gt;", "Pattern&lt;raw value&gt;...").
     */
    public enum Code {
        CLOUD_BRIGHT_RAIN_DRIZZLE,
        CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
        CLOUD_BRIGHT_RAIN_EASY,
        CLOUD_BRIGHT_RAIN_EASY_NIGHT,
        CLOUD_BRIGHT_RAIN_HARD,
        CLOUD_BRIGHT_RAIN_HARD_NIGHT,
        CLOUD_BRIGHT_RAIN_SNOW_EASY,
        CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
        CLOUD_BRIGHT_RAIN_SNOW_HARD,
        CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT,
        CLOUD_BRIGHT_SNOW_DRIZZLE,
        CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
        CLOUD_BRIGHT_SNOW_EASY,
        CLOUD_BRIGHT_SNOW_EASY_NIGHT,
        CLOUD_BRIGHT_SNOW_HARD,
        CLOUD_BRIGHT_SNOW_HARD_NIGHT,
        CLOUD_THUNDER_RAIN,
        CLOUD_THUNDER_RAIN_NIGHT,
        CLOUD_THUNDER_RAIN_SNOW,
        CLOUD_THUNDER_RAIN_SNOW_NIGHT,
        CLOUD_THUNDER_SNOW,
        CLOUD_THUNDER_SNOW_NIGHT,
        CLOUDY_BRIGHT,
        CLOUDY_BRIGHT_NIGHT,
        SUN_BRIGHT_CLOUD,
        SUN_BRIGHT_CLOUD_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_DRIZZLE,
        SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_EASY,
        SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_HARD,
        SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_SNOW,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_DRIZZLE,
        SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_EASY,
        SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_HARD,
        SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_THUNDER,
        SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_THUNDER,
        SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT,
        SUN_CLOUDY_BRIGHT,
        SUN_CLOUDY_BRIGHT_NIGHT,
        SUNNY,
        SUNNY_NIGHT;

        /**
         * Jackson writes each code as this string and matches incoming values against it. Renaming
         * a constant changes both the API value it accepts and the icon file name.
         */
        @JsonValue
        public final String mRawValue;

        Code() {
            // Locale.ROOT keeps the result independent of the device locale. SUNNY_NIGHT becomes
            // "sunny_night" on every device.
            mRawValue = name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * There are no setters, so these values only come from the JSON.
     */
    private Code code;
    private String backgroundColor;

    /**
     * The only constructor is private, so instances come from the JSON reader.
     */
    private Icon() {
    }

    public Code getCode() {
        return code;
    }

    /** A color string, may be null. */
    public String getBackgroundColor() {
        return backgroundColor;
    }
}
