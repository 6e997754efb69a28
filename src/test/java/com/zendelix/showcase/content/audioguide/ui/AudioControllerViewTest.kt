/*
 * Builds an AudioControllerView inside a ConstraintLayout in MainActivity and records every media
 * id its listener reports. It binds a point of interest whose three images include two with
 * audioInfo, then pages the ViewPager. The main looper is idled after binding and after paging, so
 * posted work has run before the asserts.
 */
package com.zendelix.showcase.content.audioguide.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The audio controller of a snippet card in MainActivity plays a point of interest's images that
 * have audio: it shows the first one's title and text, one pager page per audio, and paging on
 * tells its listener and shows the next audio.
 */
@RunWith(RobolectricTestRunner::class)
class AudioControllerViewTest {

    @Test
    fun showsTheAudiosOfAContentAndPagesThroughThem() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val container = ConstraintLayout(activity)
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(container)
            val audio = AudioControllerView(activity, container)
            // Typed String? because the listener's callback takes a nullable media id.
            val shown = mutableListOf<String?>()
            audio.setListener(object : AudioGuideListener {
                override fun audioMediaIdChanged(mediaId: String?) {
                    shown += mediaId
                }
            })

            val poi = ObjectMappers.getSharedMapper().readValue("""
                {"type":"poi","id":"p1","title":"Old town","images":[
                  {"type":"image","id":"a1","title":"Market square","audioInfo":{"url":"http://127.0.0.1:9/a1.mp3"},
                   "texts":{"short":"Where the fair is held"}},
                  {"type":"image","id":"i2","title":"Without sound"},
                  {"type":"image","id":"a3","title":"Town hall","audioInfo":{"url":"http://127.0.0.1:9/a3.mp3"}}]}""",
                    OoiDetailed::class.java)
            audio.setOoiDetailed(poi)
            shadowOf(Looper.getMainLooper()).idle()

            val name = container.findViewById<TextView>(R.id.media_name)
            val pager = container.findViewById<ViewPager>(R.id.audio_slider_view_pager)
            assertEquals(View.VISIBLE, container.visibility)
            assertEquals("Market square", name.text.toString())
            assertEquals("Where the fair is held", container.findViewById<TextView>(R.id.media_description).text.toString())
            // There are three images but only two pages. i2 has no audioInfo and is left out, so
            // a1 is page 0 and a3 is page 1.
            assertEquals(2, pager.adapter!!.count)

            // Index 1 selects a3, the second audio, not the third image.
            pager.currentItem = 1
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals("Town hall", name.text.toString())
            // a3 has no texts, so its description view is GONE rather than still showing a1's
            // text.
            assertEquals(View.GONE, container.findViewById<TextView>(R.id.media_description).visibility)
            // Binding the first audio added nothing to the list; only the page change reported an
            // id. That is why the list holds exactly a3.
            assertEquals(listOf<String?>("a3"), shown)
        }
    }
}
