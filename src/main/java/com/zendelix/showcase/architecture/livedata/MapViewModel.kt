package com.zendelix.showcase.architecture.livedata

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.data.repository.MapStyleStore
import com.zendelix.showcase.map.style.MapStyle

/**
 * The map's state shared with the app's background work: the style the map shows, made of the
 * app's map catalog (the one the map reads).
 */
object MapViewModel {

    private var mapStyle: MutableLiveData<MapStyle?>? = null

    /**
     * Made once, from the catalog's value at the first call; later calls return that same data.
     */
    @JvmStatic
    fun get(application: Application): LiveData<MapStyle?> = mapStyle
        ?: MutableLiveData<MapStyle?>(MapStyle(MapStyleStore.getCatalog(application).value)).also { mapStyle = it }
}
