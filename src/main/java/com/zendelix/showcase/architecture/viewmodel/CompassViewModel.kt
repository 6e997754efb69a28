package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.address.AddressSource
import com.zendelix.format.OoiFormatter
import com.zendelix.geocoding.AddressLoader
import com.zendelix.geocoding.DeviceAddressSource
import com.zendelix.location.LocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.text.CoordinateFormat

/**
 * The device's location for the compass screen: each fix with its address and its coordinates.
 */
class CompassViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A fix, the address found near it (null when none is known) and its coordinates in decimal
     * degrees and in degrees, minutes and seconds.
     */
    class LocationData(val location: Location, val address: AddressSource?, val items: List<String>)

    private val oax = OAX(application)

    /**
     * Addresses come from the device source alone.
     */
    private val loader = AddressLoader.create().add(DeviceAddressSource(application))

    private val coordinateFormatter = OoiFormatter.create(application).coordinateFormatter

    /**
     * Follows the app's location source; the address of each fix is looked up off the main thread
     * before the fix is handed on.
     */
    val location: LiveData<LocationData?> = MediatorLiveData<LocationData?>().apply {
        // Fixes arrive only while location is observed, since a MediatorLiveData follows its
        // sources only while active.
        addSource(LocationLiveData.getInstance(application)) { fix ->
            val position = coordinateFormatter.format(fix.latitude, fix.longitude)
            // Same order as LocationData.items: decimal degrees first, then degrees, minutes and
            // seconds.
            val items = listOf(position.format(CoordinateFormat.DECIMAL), position.format(CoordinateFormat.GEOGRAPHIC))
            // Each fix starts its own lookup, and the fix is handed on only once that lookup
            // answers.
            oax.util().block(Block { loader.load(fix, ADDRESS_RADIUS_METERS) }).async { address ->
                value = LocationData(fix, address, items)
            }
        }
    }

    override fun onCleared() {
        // Cancels lookups still running so that no value is set after the view model is gone.
        oax.cancel()
    }

    private companion object {
        /** How far from the fix an address may be. */
        const val ADDRESS_RADIUS_METERS = 100
    }
}
