/*
 * Formats the moving time as dashboard text from each bundle of figures.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter

/** The time spent moving. */
class MovingTimeFunction(context: Context) : (DataCollectorBundle) -> String {

    private val formatter = OoiFormatter.create(context).durationFormatter

    override fun invoke(data: DataCollectorBundle): String = formatter.format(data.movedMilliseconds / 60000.0, true)
}
