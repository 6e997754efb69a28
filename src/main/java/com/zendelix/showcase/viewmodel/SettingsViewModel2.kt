package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.zendelix.sdk.OAX

/**
 * The settings screen's model.
 */
class SettingsViewModel2(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Drops the content the app holds in the old language, e.g. after the device language
         * changed, so that it loads again in the new one. Blocks; call it off the main thread.
         */
        @JvmStatic
        fun reset(context: Context) {
            OAX(context).clearCache()
        }
    }
}
