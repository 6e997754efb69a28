package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder

/**
 * Whether the community sync can run: it signs in as the signed-in user, so it is enabled while
 * somebody is signed in.
 */
class SyncStateViewModel(application: Application) : AndroidViewModel(application) {

    private val userHolder = CurrentUserHolder.getInstance(application)

    val syncEnabled: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(userHolder) { user -> value = user != null }
    }

    /** Reads the signed-in user again; [syncEnabled] follows. */
    fun reload() {
        userHolder.load()
    }
}
