/*
 * MainViewModel does app-wide start-up work that is switched on by resource flags. When offline
 * mode is enabled, it starts DownloadManager and observes it for as long as the view model lives,
 * and it stops it in onCleared. When community is enabled and the stored device language differs
 * from the default, it resets settings through SettingsViewModel2 and then writes the default
 * language back. onVersionChanged logs the user out on an upgrade that crosses one fixed version
 * number.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import com.zendelix.showcase.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.architecture.livedata.DownloadManager
import com.zendelix.showcase.architecture.model.OfflineState
import com.zendelix.showcase.settings.UpgradeState
import com.zendelix.showcase.settings.VersionState

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val oax: OAX = OAX(application)

    private val offlineObserver = OfflineObserver()

    init {
        // observeForever has no lifecycle owner, so onCleared must remove the observer. The same
        // flag guards both places.
        if (application.resources.getBoolean(R.bool.offline__enabled)) {
            DownloadManager.getInstance(application).apply {
                this.start()
                this.observeForever(offlineObserver)
            }
        }

        if (application.resources.getBoolean(R.bool.community__enabled) && hasLanguageChanged()) {
            // The block runs the settings reset, and async then passes its result to
            // resetLanguage.
            oax.util().block {
                initDeviceLanguage()
            }.async {
                resetLanguage(it)
            }
        }
    }

    private fun initDeviceLanguage() {
        SettingsViewModel2.reset(getApplication())
    }

    private fun resetLanguage(v: Void?) {
        DeviceLanguageSettings(getApplication<Application>()).apply {
            // Storing the default makes hasLanguageChanged false, so the reset happens only once
            // per change.
            this.deviceLanguage = this.defaultLanguage
        }
    }

    fun onVersionChanged(versionEvent: VersionState) {
        if (isLogoutRequiredUpgrade(versionEvent)) {
            RepositoryManager.instance(getApplication<Application>()).logoutUser().async(null)
        }
    }

    private fun isLogoutRequiredUpgrade(m: VersionState): Boolean {
        if (m is UpgradeState) {
            // A move from 849000 to 850000 or from 849126 to 849127 returns true. A move from
            // 849127 upward returns false, and so does a downgrade.
            if (m.fromVersion <= 849126 && m.toVersion > 849126) {
                return true
            }
        }
        return false
    }

    override fun onCleared() {
        super.onCleared()

        oax.cancel()

        if (getApplication<Application>().resources.getBoolean(R.bool.offline__enabled)) {
            DownloadManager.getInstance(getApplication()).apply {
                this.removeObserver(offlineObserver)
                this.stop()
            }
        }
    }

    private fun hasLanguageChanged(): Boolean {
        val settings = DeviceLanguageSettings(getApplication<Application>())
        return settings.deviceLanguage != settings.defaultLanguage
    }

    private class OfflineObserver : Observer<OfflineState?> {
        override fun onChanged(it: OfflineState?) {
            onOfflineModeChanged(it)
        }

        fun onOfflineModeChanged(state: OfflineState?) {
        }
    }

    /**
     * Keeps the stored device language in its own private preferences file.
     */
    private class DeviceLanguageSettings(context: Context) {
        private val preferences = context
                .getSharedPreferences(KEY_FILE_NAME, Context.MODE_PRIVATE)

        val defaultLanguage: String =
            context.getString(com.zendelix.showcase.R.string.app__system_language_code)

        var deviceLanguage: String
            get() = preferences.getString(KEY_DEVICE_LANGUAGE, defaultLanguage) ?: defaultLanguage
            set(value) {
                preferences.edit().putString(KEY_DEVICE_LANGUAGE, value).apply()
            }

        companion object {
            private const val KEY_FILE_NAME = "device_language_settings"
            private const val KEY_DEVICE_LANGUAGE = "device_language"
        }
    }
}
