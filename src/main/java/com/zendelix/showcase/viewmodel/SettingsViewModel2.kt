package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager

/**
 * The settings screen's model.
 */
class SettingsViewModel2(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Drops the content the app holds in the old language and syncs the user's content again,
         * e.g. after the device language changed. Blocks; call it off the main thread.
         */
        @JvmStatic
        fun reset(context: Context) {
            OAX(context).clearCache()
            RepositoryManager.instance(context).requestCommunitySync()
        }
    }
}
