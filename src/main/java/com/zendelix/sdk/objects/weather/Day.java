package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One day of a weather forecast (JSON via ObjectMappers): its date ("yyyy-MM-dd"), title, the
 * forecast for the whole day and for its periods. The weekday names and the weekend flag follow from
 * the date.
 */
public class Day {

    /**
     * Parsing and formatting both use UTC, so the weekday never shifts with the device's time
     * zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private String date;
    private String title;
    private Forecast forecast;
    private List<Period> periods = new ArrayList<>();

    private Day() {
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public Forecast getForecast() {
        return forecast;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    /** The weekday's full name in the default locale (e.g. "Saturday"), or null without a valid date. */
    @JsonIgnore
    public String getWeekday() {
        return formatDate("EEEE");
    }

    /** The weekday's short name in the default locale (e.g. "Sat"), or null without a valid date. */
    @JsonIgnore
    public String getWeekdayShort() {
        return formatDate("EEE");
    }

    /** Whether the day is a Saturday or a Sunday; false without a valid date. */
    @JsonIgnore
    public boolean isWeekend() {
        Date parsed = parseDate();
        if (parsed == null) {
            return false;
        }
        // UTC matches the parse, so the weekday is that of the date string itself.
        Calendar calendar = Calendar.getInstance(UTC, Locale.ROOT);
        calendar.setTime(parsed);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private String formatDate(String pattern) {
        Date parsed = parseDate();
        if (parsed == null) {
            return null;
        }
        // A new format on every call, since SimpleDateFormat is not thread-safe; day names follow
        // the default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(UTC);
        return format.format(parsed);
    }

    private Date parseDate() {
        if (date == null) {
            return null;
        }
        // Locale.ROOT keeps parsing the digits independent of the user's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(UTC);
        // Strict: a day 30 in February or a month 13 gives null instead of rolling over.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Builds a copy of a day with other periods. */
    public static class Builder {

        private final String date;
        private final String title;
        private final Forecast forecast;
        private List<Period> periods;

        private Builder(Day source) {
            date = source.date;
            title = source.title;
            forecast = source.forecast;
            // Shares the source's list; without periods(...) the new day holds the same list
            // object.
            periods = source.periods;
        }

        public Builder periods(List<Period> periods) {
            this.periods = periods;
            return this;
        }

        public Day build() {
            // A new object, so the source day is unchanged; the forecast is shared, not copied.
            Day day = new Day();
            day.date = date;
            day.title = title;
            day.forecast = forecast;
            day.periods = periods;
            return day;
        }
    }
}
