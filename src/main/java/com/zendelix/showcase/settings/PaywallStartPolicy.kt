/*
 * Decides whether to show the paywall at app start, first from session, package, connectivity and
 * subscription checks, then from two timestamps kept in private shared preferences. Callers ask
 * shouldShowPaywall and must call markPaywallShown after showing it, because the timing rules read
 * that stored time.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.dialogs.FragmentLauncher

import com.zendelix.showcase.R

import java.util.concurrent.TimeUnit

/**
 * Entscheidet, ob die PayWall beim App-Start angezeigt wird.
 */
class PaywallStartPolicy(private val context: Context) {

    private var preferences: SharedPreferences = context.getSharedPreferences("paywall_appstart_preferences", Context.MODE_PRIVATE)

    fun shouldShowPaywall(user: User): Boolean {

        // If any of these four checks returns early, the preferences are not touched.
        if (OAApplication.getSessionManager(context)?.isActive() == true) {
            return false
        }

        if (context.packageName != context.getString(R.string.oa_app_package_name)) {
            return false
        }

        if (!ConnectivityHelper.isConnected(context)) {
            return false
        }

        if (FragmentLauncher.hasSubscription(user)) {
            return false
        }

        // Check the last time the paywall was shown
        val lastShown = preferences.getLong(PAYWALL_SHOWN_LAST_TIME, -1L)
        val installTime = preferences.getLong(PAYWALL_APP_INSTALL_TIME, -1L)

        // first run
        if (lastShown == -1L) {
            // Until markPaywallShown stores a time, every call lands here and rewrites the install
            // time.
            preferences.edit().putLong(PAYWALL_APP_INSTALL_TIME, System.currentTimeMillis()).apply()
            return true
        }

        // While the last showing lies within 14 days of the install time, every start shows it.
        // For example, install on day 0 and last shown on day 10 gives true, while last shown on
        // day 20 waits until after day 27.
        if (lastShown - installTime <= TimeUnit.DAYS.toMillis(14)) {
            return true
        }

        // Mindestens 7 Tage nach der letzten Anzeige
        return System.currentTimeMillis() - lastShown > TimeUnit.DAYS.toMillis(7)
    }

    fun markPaywallShown() {
        preferences.edit().putLong(PAYWALL_SHOWN_LAST_TIME, System.currentTimeMillis()).apply()
    }

    companion object {
        private const val PAYWALL_SHOWN_LAST_TIME = "paywall_shown_last_time"
        private const val PAYWALL_APP_INSTALL_TIME = "paywall_app_install_time"
    }
}
