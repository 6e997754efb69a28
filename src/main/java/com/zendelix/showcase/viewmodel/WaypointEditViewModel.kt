package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.WaypointIcon

/**
 * The icons a waypoint can be given, loaded from the server through the SDK.
 */
class WaypointEditViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val waypointIcons = MutableLiveData<List<WaypointIcon>?>()

    /**
     * A flag, not a null check, so a failed load (null) is not retried on every call; reload does
     * that.
     */
    private var loaded = false

    /** The waypoint icons, loaded on the first call; null when they cannot be loaded. */
    fun waypointIcons(): LiveData<List<WaypointIcon>?> {
        if (!loaded) {
            loaded = true
            reload()
        }
        return waypointIcons
    }

    /** Loads the icons again; the answer replaces the value. */
    fun reload() {
        // Each answer, null included, replaces the value.
        oax.platformData().loadWaypointIcons { waypointIcons.value = it }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
