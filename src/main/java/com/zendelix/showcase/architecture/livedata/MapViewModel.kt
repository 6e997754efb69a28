package com.zendelix.showcase.architecture.livedata

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.map.style.MapStyle

/**
 * The map's state shared with the app's background work: the style the map shows, null until the
 * map has loaded one.
 */
object MapViewModel {

    private val mapStyle = MutableLiveData<MapStyle?>()

    @JvmStatic
    fun get(application: Application): LiveData<MapStyle?> = mapStyle
}
