/*
 * Tests the paywall reached from the map with a signed-in user who has no membership and a store
 * that returns no price. Each test signs in through ScreenSteps before startApp launches the app.
 * The private find helpers search the view tree for the Pro button and the fragment tree for a
 * shown ProLandingBottomSheet. The local waitFor polls every 20 ms for up to ten seconds, draining
 * the main looper between tries. The second test first stores the "carousel" paywall variant in
 * shared preferences, so the carousel fragment is shown instead.
 */
package com.zendelix.showcase.community

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionbutton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.community.paywall.PaywallCarouselFragment
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A signed-in user without membership taps the map's Pro button: the paywall opens as the Pro
 * landing sheet with the benefits of Pro and Pro+, and, the store's billing answering unpaid, it
 * sells neither. In the carousel variant its buy buttons name each plan once.
 */
@RunWith(RobolectricTestRunner::class)
class ProLandingBottomSheetTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun proButtonOpensTheLandingSheetThatSellsNothing() {
        signIn("hiker", "alpine-pass")

        startApp { activity ->
            val proButton = waitFor { find(activity.window.decorView) { it is AutoSizeFloatingActionbutton && it.isShown } }
            proButton.performClick()

            // The sheet may sit in a child fragment manager, so find searches the fragment tree.
            val sheet = waitFor { find(activity.supportFragmentManager) }
            // The price-error text appears once the store look-up has ended without a price; the
            // other texts are checked only after that.
            val texts = waitFor { Screens.visibleTexts(sheet.requireView()).takeIf { app.getString(R.string.error_price) in it } }
            assertTrue(texts.contains(app.getString(R.string.community_pro_headline)))
            assertTrue(texts.toString(), texts.containsAll(listOf("Pro", "Pro+")))
            assertTrue(texts.contains(app.getString(R.string.community_pro_message_four)))
            val buy = sheet.requireView().findViewById<StandardButton>(R.id.button_buy)
            // With no price there is nothing to buy, so the button stays disabled.
            assertFalse(buy.isEnabled)

            // Choosing Pro+ switches the headline, while the buy button keeps the price error and
            // stays disabled.
            sheet.requireView().findViewById<View>(R.id.pro_plus_layout).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(Screens.visibleTexts(sheet.requireView()).contains(app.getString(R.string.community_pro_plus_headline)))
            assertEquals(app.getString(R.string.error_price), buy.text.toString())
            assertFalse(buy.isEnabled)
            // The stored profile still has no Pro membership.
            assertEquals(false, RepositoryManager.instance(app).userProfile.load().sync()?.membership?.isProUser)
        }
    }

    @Test
    fun theCarouselVariantNamesEachPlanOnceOnItsBuyButton() {
        // commit writes synchronously, so the variant is stored before the app starts and reads
        // it.
        app.getSharedPreferences("paywall_variants", Context.MODE_PRIVATE).edit().putString("paywall", "carousel").commit()
        signIn("hiker", "alpine-pass")

        startApp { activity ->
            val carousel = waitForScreen(activity, PaywallCarouselFragment::class.java).requireView()
            val texts = waitFor { Screens.visibleTexts(carousel).takeIf { it.any { text -> text.contains("Pro+") } } }
            // Exact match, including the leading space and the line break inside the button text.
            assertTrue(texts.toString(), " Pro+ yearly\nTry one month free, then billed yearly" in texts)
            assertTrue(texts.toString(), "Pro\nyearly" in texts)
        }
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        // Pre-order: a matching group is returned before any of its children are checked.
        if (match(view)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                find(view.getChildAt(i), match)?.let { return it }
            }
        }
        return null
    }

    private fun find(manager: FragmentManager): Fragment? {
        for (fragment in manager.fragments) {
            // Only a sheet that has a view counts, so one that exists but is not yet shown is
            // skipped.
            if (fragment is ProLandingBottomSheet && fragment.view != null) return fragment
            find(fragment.childFragmentManager)?.let { return it }
        }
        return null
    }

    /**
     * On timeout the null result makes the !! below throw, failing the test.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 10000
        var result = value()
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return result!!
    }
}
