package com.zendelix.showcase.content.audioguide

import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.modules.AudioGuideFragment
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.standAt
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * With the audio guide on, the map's audio guide entry opens its screen, which lists the content
 * with audio near the user (the Partnach Gorge tour) as a snippet.
 */
@RunWith(RobolectricTestRunner::class)
class NearbyAudioGuideFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun listsTheToursWithAudioNearby() {
        val app = RuntimeEnvironment.getApplication()
        AudioGuidePlayer2(app).setEnabled(true)
        // the system binds the audio guide's service to the screen that asks for it
        val service = Intent(app, AudioGuideService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, ComponentName(app, AudioGuideService::class.java),
            Robolectric.buildService(AudioGuideService::class.java, service).create().get().onBind(service))
        standAt(47.4917, 11.118)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            layOut(root)
            waitFor { activity.findViewById<View>(R.id.button_additional_map_options)?.takeIf { it.isShown } }.performClick()
            layOut(root)
            tap(root, app.getString(R.string.map_audioguide))

            waitFor { activity.topModule as? AudioGuideFragment }
            val texts = waitFor(root) { shows(it, "Partnach Gorge circuit") }
            assertFalse(texts.toString(), shows(texts, "Zugspitze via Reintal"))
        }
    }
}
