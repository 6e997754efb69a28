package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

/**
 * The settings screen's model.
 */
class SettingsViewModel2(application: Application) : AndroidViewModel(application) {

    private val loadingState = MutableLiveData<Boolean>()

    /** Whether the settings screen shows its progress. */
    fun getLoadingState(): LiveData<Boolean> = loadingState

    /** Syncs the user's community data again, as the user asked. */
    fun resetSync() {
        // The USER trigger marks the sync as one the user asked for.
        RepositoryManager.instance(getApplication()).requestCommunitySync(SyncTrigger.USER)
    }

    companion object {
        /**
         * Drops the content the app holds in the old language, e.g. after the device language
         * changed, so that it loads again in the new one. Blocks; call it off the main thread.
         */
        @JvmStatic
        fun reset(context: Context) {
            // A static call has no view model, so it makes an OAX of its own from the context.
            OAX(context).clearCache()
        }
    }
}
