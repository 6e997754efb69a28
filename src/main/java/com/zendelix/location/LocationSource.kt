package com.zendelix.location

import android.content.Context
import android.location.Location
import androidx.lifecycle.MediatorLiveData
import com.zendelix.framework.util.SingletonHolderBase

/**
 * The device location (GPS and network fixes, see [LocationLiveData]) for a map that follows
 * the user. One instance per process.
 */
class LocationSource private constructor(context: Context) : MediatorLiveData<Location>() {

    init {
        // Passes each fix on unchanged; device updates run only while this source itself has
        // active observers.
        addSource(LocationLiveData.getInstance(context)) { value = it }
    }

    companion object : SingletonHolderBase<LocationSource, Context>({ LocationSource(it.applicationContext) })
}
