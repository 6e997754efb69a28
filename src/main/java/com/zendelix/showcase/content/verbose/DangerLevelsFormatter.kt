package com.zendelix.showcase.content.verbose

import android.content.Context
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.showcase.R
import com.zendelix.text.TextBuilder
import kotlin.math.max

/**
 * Describes the avalanche danger levels of a report for screen readers.
 */
object DangerLevelsFormatter {

    /**
     * One level when both are equal or no altitude splits them, else the level above and the level
     * below the altitude.
     */
    @JvmStatic
    fun format(context: Context, levels: Danger.DangerLevels): String {
        val altitude = levels.altitude
        // Without an altitude the two levels cannot be told apart, so the higher one is read out
        // alone; e.g. bottom 2 and top 3 give level 3.
        if (levels.bottom == levels.top || altitude == null) {
            return TextBuilder.from(context, R.string.avalanche_danger_level).append(max(levels.bottom, levels.top)).build()
        }
        // The appends fill the string's placeholders in order: top level, altitude, bottom level.
        return TextBuilder.from(context, R.string.avalanche_danger_levels_at_altitude)
            .append(levels.top)
            .append(OoiFormatter.create(context).altitudeFormatter.format(altitude))
            .append(levels.bottom)
            .build()
    }
}
