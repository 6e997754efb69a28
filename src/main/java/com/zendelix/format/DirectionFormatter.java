/*
 * Turns a heading in degrees into text, either rounded and wrapped degrees with a short compass
 * point, or a spoken string resource with degrees and the full point name.
 * CompassDirection.fromDegrees picks the point, and its ordinal indexes both resource arrays.
 */
package com.zendelix.format;

import android.content.Context;

import com.zendelix.showcase.R;
import com.zendelix.text.TextVariant;
import com.zendelix.utils.CompassDirection;

/**
 * Formats headings: the degrees and the point of the compass, e.g. "245° SW", or spelled out for
 * screen readers, e.g. "245 degrees, south-west".
 */
public final class DirectionFormatter {

    /**
     * Both arrays are looked up by the same ordinal, so their entries must line up index by index.
     */
    private static final int[] ABBREVIATIONS = {
            R.string.format_direction_n, R.string.format_direction_ne, R.string.format_direction_e,
            R.string.format_direction_se, R.string.format_direction_s, R.string.format_direction_sw,
            R.string.format_direction_w, R.string.format_direction_nw};
    private static final int[] NAMES = {
            R.string.format_direction_north, R.string.format_direction_north_east,
            R.string.format_direction_east, R.string.format_direction_south_east,
            R.string.format_direction_south, R.string.format_direction_south_west,
            R.string.format_direction_west, R.string.format_direction_north_west};

    private final Context context;

    DirectionFormatter(Context context) {
        this.context = context;
    }

    public String format(Number degrees) {
        return format(degrees, TextVariant.DISPLAY);
    }

    public String format(Number degrees, TextVariant variant) {
        // Rounding comes before wrapping, so 359.6 becomes 360 and then 0.
        int whole = (int) Math.round(degrees.doubleValue());
        // Java's % keeps the sign, so adding 360 and taking % again gives 0 to 359: -15 gives 345,
        // and 360 gives 0.
        whole = ((whole % 360) + 360) % 360;
        int point = CompassDirection.fromDegrees(whole).ordinal();
        if (variant == TextVariant.ACCESSIBILITY_LABEL) {
            return context.getString(R.string.format_direction_accessibility, whole, context.getString(NAMES[point]));
        }
        return whole + "° " + context.getString(ABBREVIATIONS[point]);
    }
}
