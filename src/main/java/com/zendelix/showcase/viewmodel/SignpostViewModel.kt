package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

/**
 * The choices of a signpost's parts (pole, mounting, footing, reachability), each loaded once from
 * the platform data and kept until [reset]. A list is null when its load failed.
 */
class SignpostViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    /**
     * One LiveData per platform data name, so repeated calls share a single load.
     */
    private val lists = mutableMapOf<String, MutableLiveData<List<PlatformDataObject>?>>()

    fun poleTypes(): LiveData<List<PlatformDataObject>> = load("signpostpoletypes")

    fun mountingTypes(): LiveData<List<PlatformDataObject>> = load("signpostmountingtypes")

    fun footingTypes(): LiveData<List<PlatformDataObject>> = load("signpostfootingtypes")

    fun reachabilityTypes(): LiveData<List<PlatformDataObject>> = load("signpostreachabilitytypes")

    /** Forgets the loaded lists, so the next call loads again (after a failed load). */
    fun reset() {
        lists.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(name: String): LiveData<List<PlatformDataObject>> {
        // The load starts only the first time a name is asked for; after reset a new LiveData is
        // made, and observers of the old one get no more values.
        val list = lists.getOrPut(name) {
            MutableLiveData<List<PlatformDataObject>?>().also { data ->
                oax.platformData().loadPlatformData(name).async { data.value = it }
            }
        }
        // The cast only drops the nullability: a failed load still delivers null to observers.
        return list as LiveData<List<PlatformDataObject>>
    }

    override fun onCleared() {
        oax.cancel()
    }
}
