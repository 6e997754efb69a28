package com.zendelix.location

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.framework.sensor.CompassSensor
import com.zendelix.framework.util.SingletonHolderBase

/**
 * The device location with the compass heading as its bearing: each new fix and each new heading
 * gives a value. Fixes come from [LocationSource], headings from [CompassSensor]; both run while
 * the source has active observers. One instance per process.
 */
class HeadingSource private constructor(context: Context) : LiveData<Location>(), CompassSensor.CompassListener {

    /**
     * The same instance the map follows, so both share one stream of fixes.
     */
    private val locations = LocationSource.getInstance(context)
    private val compass = CompassSensor.create(context)
    private var lastLocation: Location? = null
    /**
     * Null until the compass first reports; until then fixes are published without a bearing.
     */
    private var heading: Int? = null

    private val locationObserver = Observer<Location> { location ->
        lastLocation = location
        publish()
    }

    override fun onActive() {
        // observeForever has no lifecycle; onInactive removes the observer, so fixes arrive only
        // while this source is observed.
        locations.observeForever(locationObserver)
        compass.register(this)
    }

    override fun onInactive() {
        compass.unregister(this)
        locations.removeObserver(locationObserver)
    }

    override fun onHeadingChanged(heading: Int, pitch: Float, roll: Float, accuracy: Int) {
        this.heading = heading
        publish()
    }

    private fun publish() {
        // Headings before the first fix give no value.
        val location = lastLocation ?: return
        value = withHeading(location, heading)
    }

    companion object : SingletonHolderBase<HeadingSource, Context>({ HeadingSource(it.applicationContext) }) {

        /**
         * A copy of the location whose bearing is the heading; the location itself without a heading.
         */
        @JvmStatic
        fun withHeading(location: Location, heading: Int?): Location {
            if (heading == null) {
                return location
            }
            // A copy, so the location other observers hold keeps its own bearing.
            return Location(location).apply { bearing = heading.toFloat() }
        }
    }
}
