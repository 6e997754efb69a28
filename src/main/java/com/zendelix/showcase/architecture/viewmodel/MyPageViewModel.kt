package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.architecture.model.SyncCount

/**
 * My Page's data: the signed-in user, the user's latest tour or track on the device, the ViewRanger
 * banner (none: this build has no source of it) and the number of objects waiting for the sync.
 */
class MyPageViewModel(application: Application) : AndroidViewModel(application) {

    private val repositoryManager = RepositoryManager.instance(application)
    private val userHolder = CurrentUserHolder.getInstance(application)
    private val latest = MutableLiveData<OoiDetailed?>()
    private val count = MutableLiveData<SyncCount>()

    val user: LiveData<User?>
        get() = userHolder

    val detailed: LiveData<OoiDetailed?>
        get() = latest

    val banner: LiveData<ViewRangerBanner?> = MutableLiveData()

    val syncCount: LiveData<SyncCount>
        get() = count

    /**
     * Both values are read once when the model is made; screens call the refresh methods again.
     */
    init {
        refreshData()
        refreshSyncState()
    }

    /** Reads the latest tour or track again (the user holder follows the profile's changes itself). */
    fun refreshData() {
        // The tour is asked for only after the track has answered; either may be null.
        repositoryManager.tracks.loadLatestTrack().async { track ->
            repositoryManager.tours.loadLatestTour().async { tour ->
                latest.value = listOfNotNull(track, tour).maxByOrNull { it.meta?.timestamp?.lastModifiedAt.orEmpty() }
            }
        }
    }

    /** Counts the objects waiting for the sync again. */
    fun refreshSyncState() {
        // Read directly on the calling thread, not through a request.
        count.value = SyncCount(repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY).unsyncedObjectIdsCount)
    }
}
