package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter

/** The altitude of the latest fix, in the user's units. */
class CurrentAltitudeFunction(context: Context) : (DataCollectorBundle) -> String {

    private val formatter = OoiFormatter.create(context).altitudeFormatter

    /**
     * Handed on as the collector gives it, with no conversion, unlike the speeds.
     */
    override fun invoke(data: DataCollectorBundle): String = formatter.format(data.currentAltitude)
}
