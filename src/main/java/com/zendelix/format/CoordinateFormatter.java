/*
 * Converts a WGS 84 latitude and longitude to text in five coordinate formats and reads such text
 * back into a position. The package constructor makes an unbound instance whose only use is
 * format(latitude, longitude), which returns a new bound instance that format(CoordinateFormat)
 * then writes. The grid formats go through transform, which builds proj4j reference systems and a
 * transform on every call; x is always longitude or easting and y latitude or northing. parse
 * range-checks every result and turns any runtime exception from parsing or projection into null.
 * Numbers are pulled out of free text by numbers(), shared by most parsers.
 */
package com.zendelix.format;

import com.zendelix.text.CoordinateFormat;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a WGS 84 position in the {@link CoordinateFormat}s and reads it back from them. Grid
 * positions (UTM, British National Grid, Swiss grid) are projected with proj4j.
 * <p>
 * {@link #format(double, double)} gives a formatter holding the position, whose
 * {@link #format(CoordinateFormat)} writes it.
 */
public final class CoordinateFormatter {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();
    private static final String UTM_BANDS = "CDEFGHJKLMNPQRSTUVWX";
    /**
     * Matches a decimal number with a point only, so numbers() and number() turn commas into
     * points first.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /**
     * False only for the instance from the no-argument constructor; format(CoordinateFormat)
     * refuses to run on it.
     */
    private final boolean bound;
    private final double latitude;
    private final double longitude;

    CoordinateFormatter() {
        this(false, 0, 0);
    }

    private CoordinateFormatter(boolean bound, double latitude, double longitude) {
        this.bound = bound;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A formatter holding the position. */
    public CoordinateFormatter format(double latitude, double longitude) {
        // Returns a new instance and leaves this one as it was, so one unbound formatter can hand
        // out many bound ones.
        return new CoordinateFormatter(true, latitude, longitude);
    }

    /**
     * The held position in the format, e.g. "47.123456, 11.123456" or "32T 659327 5221112".
     *
     * @throws IllegalStateException when the formatter holds no position
     */
    public String format(CoordinateFormat format) {
        if (!bound) {
            throw new IllegalStateException("No position: use format(latitude, longitude) first");
        }
        switch (format) {
            case DECIMAL:
                // Locale.US keeps the decimal point whatever the device locale, so parseDecimal
                // reads the text back without the comma rule.
                return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
            case GEOGRAPHIC:
                return dms(latitude, 'N', 'S') + ", " + dms(longitude, 'E', 'W');
            case UTM:
                return utm(latitude, longitude);
            case BRITISH_GRID:
                return britishGrid(latitude, longitude);
            case SWISS_GRID:
                // proj4j takes longitude as x; EPSG:21781 is the Swiss LV03 grid, so the output is
                // LV03 easting and northing rounded to whole metres.
                ProjCoordinate swiss = transform("EPSG:4326", "EPSG:21781", longitude, latitude);
                return String.format(Locale.US, "%d / %d", Math.round(swiss.x), Math.round(swiss.y));
            default:
                throw new IllegalArgumentException("Unknown format " + format);
        }
    }

    /**
     * Reads a position written in the format; separators, spacing and (for UTM and the British
     * grid) letter case are free.
     *
     * @return the position as x = longitude, y = latitude, or null when the text is no position in
     * the format
     */
    public static ProjCoordinate parse(CoordinateFormat format, String text) {
        if (text == null) {
            return null;
        }
        try {
            ProjCoordinate position;
            switch (format) {
                case DECIMAL:
                    position = parseDecimal(text);
                    break;
                case GEOGRAPHIC:
                    position = parseDms(text);
                    break;
                case UTM:
                    position = parseUtm(text);
                    break;
                case BRITISH_GRID:
                    position = parseBritishGrid(text);
                    break;
                case SWISS_GRID:
                    position = parseSwissGrid(text);
                    break;
                default:
                    return null;
            }
            // Drops results outside latitude ±90 or longitude ±180, and the NaN that degrees()
            // returns for minutes or seconds out of range.
            return position != null && Math.abs(position.y) <= 90 && Math.abs(position.x) <= 180
                    && !Double.isNaN(position.x) && !Double.isNaN(position.y) ? position : null;
        } catch (RuntimeException e) {
            // A text the projection cannot take is no position either.
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Degrees

    private static String dms(double value, char positive, char negative) {
        double abs = Math.abs(value);
        // Rounding to hundredths of a second before splitting keeps the seconds below 60.00; e.g.
        // 47.123456 gives 16964444, so 47°, 7' and 2444 hundredths, "47° 7' 24.44\" N".
        long centiSeconds = Math.round(abs * 360000d);
        long degrees = centiSeconds / 360000;
        long minutes = (centiSeconds % 360000) / 6000;
        double seconds = (centiSeconds % 6000) / 100d;
        return String.format(Locale.US, "%d° %d' %.2f\" %c", degrees, minutes, seconds, value < 0 ? negative : positive);
    }

    private static ProjCoordinate parseDecimal(String text) {
        List<Double> numbers = numbers(text);
        if (numbers.size() != 2) {
            return null;
        }
        String upper = text.toUpperCase(Locale.ROOT);
        // Any S negates the latitude and any W the longitude; taking the absolute value first
        // keeps "-47 S" southern instead of flipping it north.
        double latitude = upper.indexOf('S') >= 0 ? -Math.abs(numbers.get(0)) : numbers.get(0);
        double longitude = upper.indexOf('W') >= 0 ? -Math.abs(numbers.get(1)) : numbers.get(1);
        return new ProjCoordinate(longitude, latitude);
    }

    /** Degrees, minutes and seconds (minutes and seconds optional) of latitude, then of longitude. */
    private static ProjCoordinate parseDms(String text) {
        String upper = text.toUpperCase(Locale.ROOT);
        // The first N or S splits the text: numbers before it mean the letter ends the latitude,
        // otherwise the letter leads and the longitude starts at the next E or W.
        int split = indexOfAny(upper, "NS");
        String latitudePart;
        String longitudePart;
        if (split >= 0 && split < upper.length() - 1 && !numbers(upper.substring(0, split)).isEmpty()) {
            // "47 7 24 N 11 7 24 E"
            latitudePart = upper.substring(0, split + 1);
            longitudePart = upper.substring(split + 1);
        } else if (split >= 0) {
            // "N 47 7 24 E 11 7 24"
            int lonStart = indexOfAny(upper.substring(split + 1), "EW");
            if (lonStart < 0) {
                return null;
            }
            latitudePart = upper.substring(0, split + 1 + lonStart);
            longitudePart = upper.substring(split + 1 + lonStart);
        } else {
            // With no hemisphere letter the numbers are split in half, latitude first; e.g. "47 7
            // 24 11 7 24" gives 47 7 24 and 11 7 24, with any sign on the first number of each
            // half.
            List<Double> all = numbers(upper);
            if (all.size() % 2 != 0 || all.isEmpty() || all.size() > 6) {
                return null;
            }
            int half = all.size() / 2;
            return new ProjCoordinate(degrees(all.subList(half, all.size())), degrees(all.subList(0, half)));
        }
        List<Double> lat = numbers(latitudePart);
        List<Double> lon = numbers(longitudePart);
        // Each half needs one to three numbers: degrees, then optional minutes and seconds.
        if (lat.isEmpty() || lat.size() > 3 || lon.isEmpty() || lon.size() > 3) {
            return null;
        }
        double latitude = degrees(lat) * (latitudePart.indexOf('S') >= 0 ? -1 : 1);
        double longitude = degrees(lon) * (longitudePart.indexOf('W') >= 0 ? -1 : 1);
        return new ProjCoordinate(longitude, latitude);
    }

    private static double degrees(List<Double> parts) {
        // The sign of the degrees applies to the whole sum, so "-47 30" is -47.5, not -46.5.
        double sign = parts.get(0) < 0 ? -1 : 1;
        double value = Math.abs(parts.get(0));
        if (parts.size() > 1) {
            // Minutes or seconds outside 0 to under 60 yield NaN, which parse turns into null.
            if (parts.get(1) < 0 || parts.get(1) >= 60) {
                return Double.NaN;
            }
            value += parts.get(1) / 60d;
        }
        if (parts.size() > 2) {
            if (parts.get(2) < 0 || parts.get(2) >= 60) {
                return Double.NaN;
            }
            value += parts.get(2) / 3600d;
        }
        return sign * value;
    }

    // --------------------------------------------------------------------------------------------
    // UTM

    private static int utmZone(double latitude, double longitude) {
        // Standard zones are 6 degrees wide from 180°W; e.g. longitude 11.12 gives floor(191.12 /
        // 6) + 1 = 32.
        int zone = (int) Math.floor((longitude + 180d) / 6d) + 1;
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            zone = 32; // south-west Norway
        }
        if (latitude >= 72 && latitude < 84) { // Svalbard
            if (longitude >= 0 && longitude < 9) {
                zone = 31;
            } else if (longitude >= 9 && longitude < 21) {
                zone = 33;
            } else if (longitude >= 21 && longitude < 33) {
                zone = 35;
            } else if (longitude >= 33 && longitude < 42) {
                zone = 37;
            }
        }
        // Longitude 180 would give zone 61; it is kept in zone 60.
        return Math.min(zone, 60);
    }

    private static String utm(double latitude, double longitude) {
        int zone = utmZone(latitude, longitude);
        // Latitude is clamped to -80..84; e.g. 47.12 gives floor(127.12 / 8) = 15, letter T, and
        // 84 gives 20, clamped to 19 so X spans 72° to 84°.
        int band = (int) Math.floor((Math.max(-80d, Math.min(latitude, 84d)) + 80d) / 8d);
        char bandLetter = UTM_BANDS.charAt(Math.min(band, UTM_BANDS.length() - 1));
        // The southern projection, with its false northing, is chosen by the sign of the latitude,
        // not by the band letter.
        ProjCoordinate grid = transform(wgs84(), utmCrs(zone, latitude < 0), longitude, latitude);
        return String.format(Locale.US, "%d%c %d %d", zone, bandLetter, Math.round(grid.x), Math.round(grid.y));
    }

    private static ProjCoordinate parseUtm(String text) {
        // Zone digits, band letter, optional separator, then easting and northing split by space,
        // comma, semicolon or slash; decimals take a point or a comma.
        Matcher matcher = Pattern.compile("^\\s*(\\d{1,2})\\s*([A-Za-z])\\s*[ ,;]?\\s*(\\d+(?:[.,]\\d+)?)\\s*[ ,;/]\\s*(\\d+(?:[.,]\\d+)?)\\s*$")
                .matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        int zone = Integer.parseInt(matcher.group(1));
        char band = Character.toUpperCase(matcher.group(2).charAt(0));
        // A band letter before 'N' selects the southern projection in the transform below.
        if (zone < 1 || zone > 60 || UTM_BANDS.indexOf(band) < 0) {
            return null;
        }
        double easting = number(matcher.group(3));
        double northing = number(matcher.group(4));
        return transform(utmCrs(zone, band < 'N'), wgs84(), easting, northing);
    }

    private static CoordinateReferenceSystem utmCrs(int zone, boolean south) {
        // Builds the UTM reference system from a PROJ.4 parameter string for the zone and
        // hemisphere.
        return CRS_FACTORY.createFromParameters("UTM" + zone + (south ? "S" : "N"),
                "+proj=utm +zone=" + zone + (south ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
    }

    // --------------------------------------------------------------------------------------------
    // British National Grid

    private static String britishGrid(double latitude, double longitude) {
        // EPSG:27700 is the British National Grid; the position is floored to whole metres, and
        // positions outside the lettered 700 km by 1300 km area throw, which format passes to its
        // caller.
        ProjCoordinate grid = transform("EPSG:4326", "EPSG:27700", longitude, latitude);
        long easting = (long) Math.floor(grid.x);
        long northing = (long) Math.floor(grid.y);
        if (easting < 0 || northing < 0 || easting >= 700000 || northing >= 1300000) {
            throw new IllegalArgumentException("Outside the British National Grid");
        }
        int e100k = (int) (easting / 100000);
        int n100k = (int) (northing / 100000);
        int l1 = (19 - n100k) - (19 - n100k) % 5 + (e100k + 10) / 5;
        int l2 = (19 - n100k) * 5 % 25 + e100k % 5;
        // 'I' is not used
        if (l1 > 7) {
            l1++;
        }
        if (l2 > 7) {
            l2++;
        }
        return String.format(Locale.US, "%c%c %05d %05d", (char) ('A' + l1), (char) ('A' + l2),
                easting % 100000, northing % 100000);
    }

    private static ProjCoordinate parseBritishGrid(String text) {
        // Removing spacing and separators turns "tq 300 804" into "TQ300804".
        String compact = text.replaceAll("[\\s,;/]", "").toUpperCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("^([A-HJ-Z]{2})(\\d*)$").matcher(compact);
        double easting;
        double northing;
        if (matcher.matches()) {
            String digits = matcher.group(2);
            // The digits must split evenly into easting and northing of at most five each; no
            // digits give the square's lower-left corner.
            if (digits.length() % 2 != 0 || digits.length() > 10) {
                return null;
            }
            int l1 = matcher.group(1).charAt(0) - 'A';
            int l2 = matcher.group(1).charAt(1) - 'A';
            if (l1 > 7) {
                l1--;
            }
            if (l2 > 7) {
                l2--;
            }
            // Inverts the letter arithmetic; e.g. T and Q become 18 and 15, giving e100k
            // floorMod(16, 5) * 5 + 0 = 5 and n100k (19 - 15) - 3 = 1.
            int e100k = Math.floorMod(l1 - 2, 5) * 5 + l2 % 5;
            int n100k = (19 - (l1 / 5) * 5) - l2 / 5;
            // Letter pairs outside the 7 by 13 grid of 100 km squares are no position.
            if (e100k < 0 || e100k > 6 || n100k < 0 || n100k > 12) {
                return null;
            }
            int half = digits.length() / 2;
            // "TQ 300 804" means 30000 80400: fewer digits give the lower-left corner.
            String e = (digits.substring(0, half) + "00000").substring(0, 5);
            String n = (digits.substring(half) + "00000").substring(0, 5);
            easting = e100k * 100000d + Integer.parseInt(e);
            northing = n100k * 100000d + Integer.parseInt(n);
        } else {
            // Without grid letters the text is read as plain easting and northing in metres.
            List<Double> numbers = numbers(text);
            if (numbers.size() != 2) {
                return null;
            }
            easting = numbers.get(0);
            northing = numbers.get(1);
        }
        return transform("EPSG:27700", "EPSG:4326", easting, northing);
    }

    // --------------------------------------------------------------------------------------------
    // Swiss grid

    private static ProjCoordinate parseSwissGrid(String text) {
        // Apostrophe digit groupings such as 600'000 are removed before the numbers are read.
        List<Double> numbers = numbers(text.replace("'", ""));
        if (numbers.size() != 2) {
            return null;
        }
        double easting = numbers.get(0);
        double northing = numbers.get(1);
        // LV95 (2 600 000 / 1 200 000) differs from LV03 by a fixed offset.
        if (easting > 2000000) {
            easting -= 2000000;
            northing -= 1000000;
        }
        return transform("EPSG:21781", "EPSG:4326", easting, northing);
    }

    // --------------------------------------------------------------------------------------------

    private static CoordinateReferenceSystem wgs84() {
        return CRS_FACTORY.createFromName("EPSG:4326");
    }

    private static ProjCoordinate transform(String from, String to, double x, double y) {
        return transform(CRS_FACTORY.createFromName(from), CRS_FACTORY.createFromName(to), x, y);
    }

    private static ProjCoordinate transform(CoordinateReferenceSystem from, CoordinateReferenceSystem to, double x, double y) {
        // Reference systems and the transform are created anew on every call; only the factories
        // are shared.
        CoordinateTransform transform = TRANSFORM_FACTORY.createTransform(from, to);
        ProjCoordinate result = new ProjCoordinate();
        transform.transform(new ProjCoordinate(x, y), result);
        return result;
    }

    private static List<Double> numbers(String text) {
        List<Double> numbers = new ArrayList<>();
        // Without a point, a comma between digits is a decimal separator ("47,5 11,2").
        String normalized = text.indexOf('.') < 0 ? text.replaceAll("(\\d),(\\d)", "$1.$2") : text;
        Matcher matcher = NUMBER.matcher(normalized);
        // Numbers are collected left to right; only a minus directly before the digits counts as a
        // sign, and a comma is changed only between two digits, so "47, 11" stays two numbers.
        while (matcher.find()) {
            numbers.add(number(matcher.group()));
        }
        return numbers;
    }

    private static double number(String text) {
        // Also takes the comma decimals that the UTM pattern lets through.
        return Double.parseDouble(text.replace(',', '.'));
    }

    /**
     * Position of the first character of text that is one of letters, or -1 when there is none.
     */
    private static int indexOfAny(String text, String letters) {
        for (int i = 0; i < text.length(); i++) {
            if (letters.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
