package com.zendelix.sdk.objects.weather;

/**
 * A part of a forecast day, e.g. the morning (JSON via ObjectMappers). Begin and end are ISO 8601
 * date-times.
 */
public class Period {

    private String title;
    /**
     * Begin and end stay strings. TimestampUtils.millisFromIso8601Timestamp turns them into epoch
     * milliseconds.
     */
    private String begin;
    private String end;
    private Forecast forecast;

    private Period() {
    }

    /** May be null or empty. */
    public String getTitle() {
        return title;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public Forecast getForecast() {
        return forecast;
    }
}
