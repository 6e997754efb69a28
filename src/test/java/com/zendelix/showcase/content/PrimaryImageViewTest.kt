/*
 * Adds a PrimaryImageView to MainActivity's fragment container and binds it to three images. The
 * second image is made primary through its builder, and the list is serialized and read back
 * before binding. The test idles the main looper and then checks the counter and the credit line.
 * Because of the round trip, the view receives deserialized objects, so the primary relation has
 * to survive JSON for the credit to name that image.
 */
package com.zendelix.showcase.content

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The primary image of a detail page drawn in MainActivity with three images: the counter shows
 * three, the credit line names the image marked primary (relations read back from JSON).
 */
@RunWith(RobolectricTestRunner::class)
class PrimaryImageViewTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun showsCountAndCreditOfThePrimaryImage() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val view = PrimaryImageView(activity)
            activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Checking INVISIBLE before binding shows that the later VISIBLE result comes from
            // bindImages.
            assertEquals(View.INVISIBLE, view.visibility)

            val mapper = ObjectMappers.getSharedMapper()
            // The anonymous TypeReference subclass keeps the List<Image> element type at runtime,
            // which a plain class literal would lose to erasure.
            val listType = object : TypeReference<List<Image>>() {}
            val read: List<Image> = mapper.readValue("""[
                {"type":"image","id":"i1","meta":{"author":{"name":"Anna Berg"}}},
                {"type":"image","id":"i2","relations":["IS_GALLERY"],
                 "meta":{"author":{"name":"Ben Kurz"},"license":{"short":"CC BY 4.0"},"source":{"name":"Alpine club"}}},
                {"type":"image","id":"i3","meta":{"author":{"name":"Carla Moser"}}}]""", listType)
            // The second image becomes primary and the list goes through JSON again, as a cache would keep it.
            val images: List<Image> = mapper.readValue(mapper.writeValueAsString(
                    listOf(read[0], read[1].newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build(), read[2])), listType)

            view.bindImages(OAGlide.with(activity), "image:i2", "tour1", "detail", "i2", images)
            shadowOf(Looper.getMainLooper()).idle()

            val count = view.findViewById<TextView>(R.id.primary_image_text_image_count)
            val credit = view.findViewById<TextView>(R.id.primary_image_text_author)
            assertEquals(View.VISIBLE, view.visibility)
            assertEquals(View.VISIBLE, count.visibility)
            // The count is the size of the whole list, 3, which includes the two images that are
            // not primary.
            assertEquals("3", count.text.toString())
            assertEquals(View.VISIBLE, credit.visibility)
            // The credit is "Photo: " followed by author, license short form and source, joined by
            // ", ". Only i2 has a license and a source, so their presence shows the view picked i2
            // and not the first image.
            assertEquals("Photo: Ben Kurz, CC BY 4.0, Alpine club", credit.text.toString())
        }
    }
}
