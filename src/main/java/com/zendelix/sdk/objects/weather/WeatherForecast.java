package com.zendelix.sdk.objects.weather;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather forecast for a content object (JSON via ObjectMappers): the current weather and one
 * entry per day, for the point the forecast is made for. Icon files are found under
 * {@link #getIconBaseUrl()}.
 */
public class WeatherForecast {

    private ApiLocation point;
    private String iconBaseUrl;
    private Forecast current;
    /**
     * Starts as an empty list, so JSON without days leaves an empty list rather than null.
     */
    private List<Day> days = new ArrayList<>();

    private WeatherForecast() {
    }

    public ApiLocation getPoint() {
        return point;
    }

    public String getIconBaseUrl() {
        return iconBaseUrl;
    }

    public Forecast getCurrent() {
        return current;
    }

    /**
     * Returns the list itself, not a copy, so changes to it show in this forecast.
     */
    public List<Day> getDays() {
        return days;
    }
}
