/*
 * Drives PaywallStartPolicy with users parsed from inline JSON and with its own preference file
 * edited directly. The first test lets a real app start show the paywall, and then sets the
 * install and last-shown times to land on either side of the weekly rule. The second test checks
 * the subscriber, a live MainActivity and a missing network, each against the same basic user.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.net.ConnectivityManager
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.ProLandingBottomSheet
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * When the paywall shows at the app's start (to a signed-in user): the first run and every start
 * within 14 days of it, then once a week; never for a subscriber, offline or in a session already running.
 */
@RunWith(RobolectricTestRunner::class)
class PaywallStartPolicyTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain member: level 1 with no subscriptions.
     */
    private val basic = user("""{"type":"user","id":"u1","membership":{"level":1}}""")
    /**
     * A level-2 pro user with an active "pro" subscription.
     */
    private val subscriber = user("""{"type":"user","id":"u2","membership":{"level":2,"proUser":true,
        "subscriptions":[{"payedContentId":"pro","status":"ACTIVE"}]}}""")

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun firstRunThenEveryStartWithinTwoWeeksThenWeekly() {
        val policy = PaywallStartPolicy(app)
        // a signed-in user's first start shows the paywall and marks it shown
        signIn("hiker", "alpine-pass")
        startApp { waitForScreen(it, ProLandingBottomSheet::class.java) }
        // The shown sheet must have left its last-shown time in the policy's preference file.
        assertTrue(app.getSharedPreferences("paywall_appstart_preferences", Context.MODE_PRIVATE).contains("paywall_shown_last_time"))
        // It is still true right after being shown, because within the first 14 days a recent
        // showing does not hold it back.
        assertTrue(policy.shouldShowPaywall(basic))

        val now = System.currentTimeMillis()
        // Installed 20 days ago is past the 14-day window, so the weekly rule applies. A showing 3
        // days ago is under 7, giving false, while 8 days ago gives true.
        store(installed = now - days(20), lastShown = now - days(3))
        assertFalse(policy.shouldShowPaywall(basic))
        store(installed = now - days(20), lastShown = now - days(8))
        assertTrue(policy.shouldShowPaywall(basic))
    }

    @Test
    fun neverForSubscribersOfflineOrInARunningSession() {
        val policy = PaywallStartPolicy(app)
        assertFalse(policy.shouldShowPaywall(subscriber))

        // While a MainActivity is alive the policy refuses. Once use has closed the controller,
        // the same user qualifies again.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            assertFalse(policy.shouldShowPaywall(basic))
        }
        assertTrue(policy.shouldShowPaywall(basic))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network info makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(policy.shouldShowPaywall(basic))
    }

    /**
     * commit writes synchronously, so the next policy call reads these times.
     */
    private fun store(installed: Long, lastShown: Long) {
        app.getSharedPreferences("paywall_appstart_preferences", Context.MODE_PRIVATE).edit()
            .putLong("paywall_app_install_time", installed)
            .putLong("paywall_shown_last_time", lastShown)
            .commit()
    }

    private fun days(count: Long) = TimeUnit.DAYS.toMillis(count)

    private fun user(json: String): User = ObjectMappers.getSharedMapper().readValue(json, User::class.java)
}
