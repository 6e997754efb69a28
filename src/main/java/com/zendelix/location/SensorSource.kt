package com.zendelix.location

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.sensor.CompassSensor
import com.zendelix.framework.util.SingletonHolderBase

/**
 * The compass heading on the last known location, without asking the location providers for new
 * fixes: each heading gives a copy of the device's last known fix with the heading as its bearing.
 * Without a last known fix (or without a location permission) there is no value. The compass runs
 * while the source has active observers. One instance per process.
 */
class SensorSource private constructor(private val context: Context) : LiveData<Location>(), CompassSensor.CompassListener {

    /**
     * Registered only in onActive, so the compass runs only while observed.
     */
    private val compass = CompassSensor.create(context)

    override fun onActive() {
        compass.register(this)
    }

    override fun onInactive() {
        compass.unregister(this)
    }

    override fun onHeadingChanged(heading: Int, pitch: Float, roll: Float, accuracy: Int) {
        // Each heading reads the last known fix anew; while there is none, headings are dropped.
        val location = LocationUtils.getLastKnownLocation(context) ?: return
        value = HeadingSource.withHeading(location, heading)
    }

    companion object : SingletonHolderBase<SensorSource, Context>({ SensorSource(it.applicationContext) })
}
