package com.zendelix.showcase.content.audioguide

import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.modules.AudioGuideFragment
import com.zendelix.showcase.modules.ScreenSteps.bindService
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.standAt
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.tapMapOption
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import android.app.Application
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The map's audio guide entry first shows the guide's help page, whose Start turns the guide on and
 * opens its screen, which lists the content with audio near the user (the Partnach Gorge tour) as a snippet;
 * the snippet's play button starts the guide, whose player then shows the tour's audio.
 */
@RunWith(RobolectricTestRunner::class)
class NearbyAudioGuideFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun listsTheToursWithAudioNearby() {
        val app = RuntimeEnvironment.getApplication()
        // Bound before the app starts, so the guide's service is there when Start is tapped.
        bindService(AudioGuideService::class.java)
        // The user's position. The screen must list content near it: the Partnach Gorge circuit
        // but not Zugspitze via Reintal.
        standAt(47.4917, 11.118)

        startApp { activity ->
            val root = activity.window.decorView
            tapMapOption(activity, app.getString(R.string.map_audioguide))
            val onboarding = waitForScreen(activity, KnowledgePageFragment::class.java).requireView()
            // Start is only tapped once the help page's text is shown, so the button is in place.
            waitFor(onboarding) { "Listen on the way" in it }
            tap(onboarding, app.getString(R.string.start))

            // Start has to make the guide's screen the top module before its list is checked.
            waitFor { activity.topModule as? AudioGuideFragment }
            val texts = waitFor(root) { shows(it, "Partnach Gorge circuit") }
            // texts is what waitFor saw on screen; it is printed if the far tour shows up too.
            assertFalse(texts.toString(), shows(texts, "Zugspitze via Reintal"))

            val guide = (activity.topModule as AudioGuideFragment).requireView()
            val play = guide.findViewById<View>(R.id.image_overlay)
            assertTrue(play.isShown)
            play.performClick()
            // Robolectric only records started services, so the service is built and its start
            // command run by hand.
            runStartedService(app, "action_audio_guide_start")
            // One audio of one for the tour, titled "In the gorge".
            waitFor(root) { shows(it, "1/1 - In the gorge") }

            // switched off again, which releases the guide's player for the tests after this one
            guide.findViewById<View>(R.id.switch_active).performClick()
            // The stop intent is run too; otherwise the player is not released and later tests
            // inherit it.
            runStartedService(app, "action_audio_guide_stop")
        }
    }

    /**
     * Waits for a recorded start intent with this action and runs it as a fresh service instance,
     * start id 1 and no flags.
     */
    private fun runStartedService(app: Application, action: String) {
        // Each call takes the next recorded intent, so an intent with another action is dropped
        // while waiting.
        val started = waitFor { shadowOf(app).nextStartedService?.takeIf { it.action == action } }
        Robolectric.buildService(AudioGuideService::class.java, started).create().startCommand(0, 1)
    }
}
