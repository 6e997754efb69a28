package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.modules.ScreenSteps.startApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The challenges page and the social groups page, opened in MainActivity, list the challenges and
 * the groups that the server has.
 */
@RunWith(RobolectricTestRunner::class)
class ChallengesAndSocialGroupsTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun challengesAndGroupsListTheServersEntries() {
        startApp { activity ->
            shadowOf(Looper.getMainLooper()).idle()

            activity.push(RecommendedChallengesFragment.newInstance(), null)
            val challenges = waitForText(activity.window.decorView, "Three huts in one summer")
            assertTrue(challenges.contains(app.getString(R.string.challenges_allChallenges)))

            activity.push(SocialGroupsFragment.newInstance(), null)
            val groups = waitForText(activity.window.decorView, "Garmisch evening walkers")
            assertTrue(groups.contains(app.getString(R.string.groups_allgroups_title)))
        }
    }

    private fun waitForText(root: View, text: String): List<String> {
        val until = System.currentTimeMillis() + 10000
        var texts = Screens.visibleTexts(root)
        while (text !in texts && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            texts = Screens.visibleTexts(root)
        }
        assertTrue("$text not in $texts", text in texts)
        return texts
    }
}
