/*
 * Tracks the app version code last recorded in private shared preferences and compares it with
 * this build's fixed current code to classify a launch as a fresh install, an upgrade or current.
 * getVersionState only reads. recordVersion reads the same state and then stores a code, so
 * calling it changes what later calls return. The same preferences hold a chosen default API
 * server as a string-resource value, mapped in both directions by readDefaultApiServer and
 * saveDefaultApiServer. The companion supplies the version name and a multi-line debug text built
 * from app strings, build constants and device fields.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.zendelix.showcase.R
import com.zendelix.sdk.Configuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * A helper class to store and retrieve the currently installed version code.
 *
 * @param context can be an Activity
 */
class AppVersionInfo(
    context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE)

    /**
     * @return the current version state
     */
    fun getVersionState(): VersionState {
        // -1 marks "nothing stored", because getInt returns the supplied default when the key is
        // absent.
        val storedVersionCode = prefs.getInt("app_version_code", -1)

        // Example: nothing stored gives FreshInstallState, a stored 2654000 gives
        // UpgradeState(2654000, 2654731), and a stored code equal to or above 2654731 gives
        // CurrentVersionState.
        return when {
            storedVersionCode == -1 -> FreshInstallState(2654731)
            storedVersionCode < 2654731 -> UpgradeState(storedVersionCode, 2654731)
            else -> CurrentVersionState
        }
    }

    /**
     * Sets the stored version code to the current value.
     *
     * @return the previous version state
     */
    fun recordVersion(): VersionState {
        val storedState = getVersionState()

        // Only the two non-current states write, storing the code that each state reports, and
        // apply commits it asynchronously. The returned state is the one from before the write, so
        // a first launch still receives FreshInstallState.
        when (storedState) {
            is FreshInstallState -> prefs.edit().putInt("app_version_code", storedState.getVersionCode()).apply()
            is UpgradeState -> prefs.edit().putInt("app_version_code", storedState.getVersionCode()).apply()
            CurrentVersionState -> { /* do nothing */Unit }
        }

        return storedState
    }

    fun readDefaultApiServer(context: Context): Configuration.ApiServer? {
        // An absent key returns null before any resource strings are loaded.
        val defaultServerValue = prefs.getString("version_default_api_server", null) ?: return null

        val defaultServerProduction =
            context.getString(R.string.preference_value_app_developer_api_server_production)
        val defaultServerApproval =
            context.getString(R.string.preference_value_app_developer_api_server_approval)
        val defaultServerDevelopment =
            context.getString(R.string.preference_value_app_developer_api_server_development)

        // Matching is by exact equality with the resource values, so a stored string that equals
        // none of them yields null.
        return when (defaultServerValue) {
            defaultServerProduction -> Configuration.ApiServer.production()
            defaultServerApproval -> Configuration.ApiServer.approval()
            defaultServerDevelopment -> Configuration.ApiServer.development()
            else -> null
        }
    }

    fun saveDefaultApiServer(context: Context, apiServer: Configuration.ApiServer) {
        // A server that matches none of the three flags maps to null. putString with null removes
        // the key in SharedPreferences, so a later readDefaultApiServer returns null.
        val x = when {
            apiServer.isProduction -> context.getString(R.string.preference_value_app_developer_api_server_production)
            apiServer.isApproval -> context.getString(R.string.preference_value_app_developer_api_server_approval)
            apiServer.isDevelopment -> context.getString(R.string.preference_value_app_developer_api_server_development)
            else -> null
        }

        prefs.edit().putString("version_default_api_server", x).apply()
    }

    companion object {

        private val versionName: String = "3.8.3 (2654731)"

        /**
         * Formatted once, when the companion is initialized, using the device's default locale and
         * time zone.
         */
        private val buildDate: String =
            SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(1642509111433L))

        @JvmStatic
        fun getVersion(): String {
            return versionName
        }

        @JvmStatic
        fun getDebugInfo(context: Context): String {
            // Lines are joined with newline characters. The device model, device name, Android
            // release and SDK level are read from Build on every call.
            return StringBuilder()
                .append(context.getString(R.string.app__display_name))
                .append(" (")
                .append(context.getString(R.string.app__name))
                .append(")\ncom.example.regionguide\n")
                .append(getVersion())
                .append("\n")
                .append(buildDate)
                .append("\nHEAD (bde2be45f)\nfastlane_deploy_internal_aab\nrelease (noFirebaseNoFacebookNoAdmobNoIap)\n\n")
                .append(Build.MODEL)
                .append(" (")
                .append(Build.DEVICE)
                .append(")\nAndroid ")
                .append(Build.VERSION.RELEASE)
                .append(" (")
                .append(Build.VERSION.SDK_INT)
                .append(")\n")
                .toString()
        }
    }
}
