package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * Whether the community sync can run: it signs in as the signed-in user, so it is enabled while
 * somebody is signed in. It is told again after each finished sync.
 */
class SyncStateViewModel(application: Application) : AndroidViewModel(application) {

    private val userHolder = CurrentUserHolder.getInstance(application)
    private val repositoryManager = RepositoryManager.instance(application)
    /**
     * Only a status that is no longer running reads the user again; running updates are ignored.
     */
    private val syncListener = RepositoryManager.SyncStatusListener { _, status -> if (!status.isRunning) reload() }

    init {
        // Unregistered in onCleared, so the repository manager does not keep the model.
        repositoryManager.registerSyncStatusListener(syncListener)
    }

    override fun onCleared() {
        repositoryManager.unregisterSyncStatusListener(syncListener)
    }

    val syncEnabled: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        // True exactly while there is a user. No value until the holder has one, and updated only
        // while observed.
        addSource(userHolder) { user -> value = user != null }
    }

    /** Reads the signed-in user again; [syncEnabled] follows. */
    fun reload() {
        userHolder.load()
    }
}
