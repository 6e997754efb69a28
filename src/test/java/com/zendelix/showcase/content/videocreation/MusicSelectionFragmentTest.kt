package com.zendelix.showcase.content.videocreation

import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.VideoCreationFragment
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The flight video screen offers its background music: the list holds the server's tracks and
 * "None"; the picked track is the video's music.
 */
@RunWith(RobolectricTestRunner::class)
class MusicSelectionFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun picksTheMusicAmongTheServersTracks() {
        startApp { activity ->
            val root = activity.window.decorView
            layOut(root)
            // what a tour page's flight video action opens for a member
            activity.push(VideoCreationFragment.newInstance("tour-1", OoiType.TOUR, "Zugspitze via Reintal"), null)
            // Before anything is picked, the video's music reads "None".
            waitFor(root) { shows(it, "Music: None") }
            tap(root, "Music: None")

            // The selection screen must be on top first. Only then are the track names looked for.
            waitFor { activity.topModule as? MusicSelectionFragment }
            // "None" is listed with the server's tracks, so the music can be turned off again.
            waitFor(root) { texts -> listOf("Alpine morning", "Summit wind", "None").all { shows(texts, it) } }
            tap(root, "Summit wind")
            // Back alone returns to the video screen. The tapped track is taken without any
            // confirm step.
            activity.onBackPressed()

            waitFor { activity.topModule as? VideoCreationFragment }
            waitFor(root) { shows(it, "Music: Summit wind") }
        }
    }
}
