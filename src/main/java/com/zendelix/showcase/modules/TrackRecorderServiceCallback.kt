package com.zendelix.showcase.modules

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.datacollector.DataCollector
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService

/**
 * Hands the bound recorder service's location fixes to the track recorder screen's map: the map
 * follows them while the recording runs and the screen is shown.
 */
class TrackRecorderServiceCallback(
    private val fragment: TrackRecorderModuleFragment,
    private val service: TrackRecorderService
) : MapBoxFragment.TrackingLocationSource {

    override fun getLocationLiveData(): LiveData<Location> = service.lastLocation

    /**
     * Once the fragment is detached or the recording is no longer running, the map stops
     * following, even though fixes may keep coming.
     */
    override fun isTrackingEnabled(): Boolean =
        fragment.isAdded && service.routeState == DataCollector.CollectorState.STARTED
}
