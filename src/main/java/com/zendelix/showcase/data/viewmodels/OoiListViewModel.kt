package com.zendelix.showcase.data.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A list of content objects (e.g. the user's favourite regions) loaded by id through the SDK.
 */
class OoiListViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val regions = MutableLiveData<List<OoiDetailed>?>()

    private var ids: List<String> = emptyList()

    /**
     * The objects of the ids, in their order; unknown ids are left out. The list is null when the
     * objects cannot be loaded.
     */
    fun getRegions(ids: List<String>): LiveData<List<OoiDetailed>?> {
        this.ids = ArrayList(ids)
        reload()
        return regions
    }

    /** Loads the last ids again; the answer replaces the value. */
    fun reload() {
        val requested = ids
        if (requested.isEmpty()) {
            regions.value = emptyList()
            return
        }
        oax.util().iterativeResults(requested.map { oax.contents().loadOoi(it) }).async { loaded ->
            if (requested == ids) {
                regions.value = if (loaded.isNullOrEmpty()) null else loaded
            }
        }
    }

    override fun onCleared() {
        oax.cancel()
    }
}
