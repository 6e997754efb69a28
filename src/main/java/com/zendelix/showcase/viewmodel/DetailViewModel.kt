package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.ObjectRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The content object that a detail page and its nested pages show, read from the device's
 * repositories or loaded from the server through the SDK; the pages under one parent share it.
 */
class DetailViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private val ooi = MutableLiveData<OoiDetailed?>()

    private var ooiId: String? = null

    /**
     * The object, loaded on the first call for its id; null when it cannot be loaded. The type
     * chooses the repository that may hold it; the share token does not change what the server
     * answers for the id.
     */
    fun loadOoi(ooiId: String, ooiType: OoiType?, shareToken: String?): LiveData<OoiDetailed?> {
        // Only a changed id loads; the same id again returns the object already shown.
        if (this.ooiId != ooiId) {
            this.ooiId = ooiId
            // an object that the device holds (such as a new tour of the user's) opens from there
            oax.util().block<OoiDetailed?> { stored(ooiType)?.loadItem(ooiId)?.sync() ?: oax.contents().loadOoi(ooiId).sync() }
                .async { ooi.value = it }
        }
        return ooi
    }

    private fun stored(type: OoiType?): ObjectRepository<out OoiDetailed>? {
        val repositories = RepositoryManager.instance(getApplication())
        // Types without a repository here always load from the server.
        return when (type) {
            OoiType.TOUR -> repositories.tours
            OoiType.TRACK -> repositories.tracks
            OoiType.POI -> repositories.pois
            OoiType.IMAGE -> repositories.images
            OoiType.FACILITY -> repositories.facilities
            OoiType.GASTRONOMY -> repositories.gastronomies
            OoiType.TASK -> repositories.tasks
            else -> null
        }
    }

    /** Shows the given object (a preview) instead of loading it; its id then loads nothing more. */
    fun show(detailed: OoiDetailed) {
        // Setting the id makes a later loadOoi for the same id return this object without loading.
        ooiId = detailed.id
        ooi.value = detailed
    }

    /** The object shown, whatever loaded or gave it. */
    fun current(): LiveData<OoiDetailed?> = ooi

    override fun onCleared() {
        oax.cancel()
    }
}
