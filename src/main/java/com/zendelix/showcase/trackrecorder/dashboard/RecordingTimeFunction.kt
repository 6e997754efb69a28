/*
 * Formats the recorded time as dashboard text from each bundle of figures.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter

/** The time recorded so far, pauses left out. */
class RecordingTimeFunction(context: Context) : (DataCollectorBundle) -> String {

    private val formatter = OoiFormatter.create(context).durationFormatter

    /**
     * Divided into minutes for the formatter, so 3600000 ms gives 60.0.
     */
    override fun invoke(data: DataCollectorBundle): String = formatter.format(data.trackedMilliseconds / 60000.0, true)
}
