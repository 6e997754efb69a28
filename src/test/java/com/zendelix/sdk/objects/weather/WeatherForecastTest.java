/*
 * Reads a forecast with a current condition and two days, the second holding only a date and a
 * title. It checks that each weather icon code is its lower-case name in JSON, and the weekday
 * names and weekend flag a day derives from its date. It also checks that the derived weekday is
 * not written out. The default locale is set to US before each test and restored after, since
 * weekday names follow it.
 */
package com.zendelix.sdk.objects.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.Locale;

/**
 * Weather icon codes, the weekday rules of a forecast day, and the forecast's JSON shape.
 */
public class WeatherForecastTest {

    /**
     * The first day is the full one; the second has just a date and a title, so its weekday comes
     * from the date alone.
     */
    private static final String FORECAST = "{\"iconBaseUrl\":\"https://example.invalid/icons/\","
            + "\"current\":{\"icon\":{\"code\":\"sunny_night\",\"backgroundColor\":\"#102030\"},"
            + "\"temperature\":{\"high\":-2,\"low\":-7,\"chill\":-9}},"
            + "\"days\":[{\"date\":\"2024-05-04\",\"title\":\"Saturday\","
            + "\"forecast\":{\"icon\":{\"code\":\"cloud_bright_rain_snow_easy\"},"
            + "\"precipitation\":{\"rain\":0.5,\"snow\":1.25,\"probability\":70,\"snowLine\":1800},"
            + "\"main\":{\"hoursOfSun\":2.5,\"probabilityOfThunderstorm\":\"HIGH\"},"
            + "\"wind\":{\"speed\":12.0,\"strength\":\"EXTREME\"},"
            + "\"astronomy\":{\"sunrise\":\"2024-05-04T05:40:00+02:00\",\"sunset\":\"2024-05-04T20:31:00+02:00\"}},"
            + "\"periods\":[{\"title\":\"Morning\",\"begin\":\"2024-05-04T06:00:00+02:00\",\"end\":\"2024-05-04T12:00:00+02:00\"}]},"
            + "{\"date\":\"2024-05-06\",\"title\":\"Monday\"}]}";

    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
    /**
     * Holds the default locale found at setup so tearDown can put it back.
     */
    private Locale defaultLocale;

    @Before
    public void setUp() {
        defaultLocale = Locale.getDefault();
        // Weekday names follow the default locale; US gives the English "Saturday" and "Sat" the
        // asserts expect.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        // Restores the locale so later tests in the same JVM do not run under US.
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void iconCodesUseTheLowerCaseNameAsRawValue() throws Exception {
        // Pins the number of codes, so adding or removing one must update this count.
        assertEquals(52, Icon.Code.values().length);
        for (Icon.Code code : Icon.Code.values()) {
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            assertEquals(code.name().toLowerCase(Locale.ROOT), code.mRawValue);
            String json = mapper.writeValueAsString(code);
            assertEquals("\"" + code.mRawValue + "\"", json);
            assertSame(code, mapper.readValue(json, Icon.Code.class));
        }
    }

    @Test
    public void daysKnowTheirWeekdayAndWeekend() throws Exception {
        WeatherForecast forecast = mapper.readValue(FORECAST, WeatherForecast.class);
        Day saturday = forecast.getDays().get(0);
        Day monday = forecast.getDays().get(1);

        assertEquals("Saturday", saturday.getWeekday());
        assertEquals("Sat", saturday.getWeekdayShort());
        assertTrue(saturday.isWeekend());
        assertEquals("Mon", monday.getWeekdayShort());
        assertFalse(monday.isWeekend());

        // newBuilder starts from the day's values; replacing periods leaves the original day's
        // single period in place, and title and weekend flag carry over.
        Day withoutPeriods = saturday.newBuilder().periods(Collections.<Period>emptyList()).build();
        assertEquals(0, withoutPeriods.getPeriods().size());
        assertEquals(1, saturday.getPeriods().size());
        assertEquals("Saturday", withoutPeriods.getTitle());
        assertTrue(withoutPeriods.isWeekend());

        // A builder with nothing changed keeps the date, so the weekday stays derivable.
        Day undated = saturday.newBuilder().build();
        assertEquals(saturday.getDate(), undated.getDate());
        // A day with no date has no weekday.
        assertNull(mapper.readValue("{\"title\":\"Later\"}", Day.class).getWeekday());
    }

    @Test
    public void aForecastSurvivesWriteAndRead() throws Exception {
        WeatherForecast forecast = mapper.readValue(FORECAST, WeatherForecast.class);
        String json = mapper.writeValueAsString(forecast);
        WeatherForecast reread = mapper.readValue(json, WeatherForecast.class);

        assertEquals(mapper.readTree(json), mapper.readTree(mapper.writeValueAsString(reread)));
        assertSame(Icon.Code.SUNNY_NIGHT, reread.getCurrent().getIcon().getCode());
        // Temperatures are boxed Integers, so the value -9 is compared as an Integer.
        assertEquals(Integer.valueOf(-9), reread.getCurrent().getTemperature().getChill());
        Forecast day = reread.getDays().get(0).getForecast();
        assertSame(Icon.Code.CLOUD_BRIGHT_RAIN_SNOW_EASY, day.getIcon().getCode());
        // 1.25 is exact in binary, so a zero delta is enough.
        assertEquals(1.25, day.getPrecipitation().getSnow(), 0.0);
        assertSame(Importance.HIGH, day.getMain().getProbabilityOfThunderstorm());
        assertSame(Importance.EXTREME, day.getWind().getStrength());
        // The weekday is derived from the date and is not part of the written JSON.
        assertFalse(mapper.readTree(json).path("days").path(0).has("weekday"));
    }
}
