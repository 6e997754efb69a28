/*
 * Formats the latest speed as dashboard text, called with each new bundle of figures.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import com.zendelix.conversion.MapSizeUtils
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter

/** The current speed, in the user's units. */
class CurrentSpeedFunction(context: Context) : (DataCollectorBundle) -> String {

    private val formatter = OoiFormatter.create(context).speedFormatter

    /**
     * The same conversion as for the average speed: km/h goes to the formatter.
     */
    override fun invoke(data: DataCollectorBundle): String = formatter.format(MapSizeUtils.speed().toKmh(data.currentSpeed))
}
