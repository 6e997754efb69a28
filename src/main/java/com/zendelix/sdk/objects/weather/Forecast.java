package com.zendelix.sdk.objects.weather;

import com.zendelix.sdk.objects.ooi.Exposition;

/**
 * The weather forecast for a day, a period of a day or the current time (JSON via ObjectMappers).
 */
public class Forecast {

    /** Sunshine and thunderstorm risk. */
    public static class Main {

        /**
         * Primitives read 0 when the JSON omits them, so missing sun hours look like none.
         */
        private double hoursOfSun;
        private Importance probabilityOfThunderstorm;

        private Main() {
        }

        public double getHoursOfSun() {
            return hoursOfSun;
        }

        /** May be null. */
        public Importance getProbabilityOfThunderstorm() {
            return probabilityOfThunderstorm;
        }
    }

    /** Wind speed, direction and strength. */
    public static class Wind {

        /**
         * 0 when absent, which cannot be told apart from calm.
         */
        private double speed;
        private Exposition direction;
        private Importance strength;

        private Wind() {
        }

        public double getSpeed() {
            return speed;
        }

        /** The direction the wind comes from, or null. */
        public Exposition getDirection() {
            return direction;
        }

        /** May be null. */
        public Importance getStrength() {
            return strength;
        }
    }

    /** Sunrise and sunset, as ISO 8601 date-times. */
    public static class Astronomy {

        /**
         * Kept as strings; nothing here parses them.
         */
        private String sunrise;
        private String sunset;

        private Astronomy() {
        }

        public String getSunrise() {
            return sunrise;
        }

        public String getSunset() {
            return sunset;
        }
    }

    /**
     * Any of these is null when the JSON omits it.
     */
    private Icon icon;
    private Temperature temperature;
    private Precipitation precipitation;
    private Main main;
    private Wind wind;
    private Astronomy astronomy;

    /**
     * Created only by deserialization.
     */
    private Forecast() {
    }

    public Icon getIcon() {
        return icon;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Precipitation getPrecipitation() {
        return precipitation;
    }

    public Main getMain() {
        return main;
    }

    public Wind getWind() {
        return wind;
    }

    public Astronomy getAstronomy() {
        return astronomy;
    }
}
