/*
 * Hosts ImagePagerAdapter, built on a bare BaseFragment, in a ViewPager added to MainActivity's
 * fragment container. The images are parsed from JSON, and the pager is laid out at 1080×1920 so
 * its pages get sizes. The tests then poll until the images load or fail. pages returns the
 * pager's children, whose order need not follow page order, so the tap picks the page by its left
 * edge. waitFor never fails by itself; the assertions after it report a timeout.
 */
package com.zendelix.showcase.content.gallery

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.core.type.TypeReference
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.views.LoadingStateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The gallery's pages, in a pager in MainActivity: each page shows its image from the server and
 * reports taps; only the selected page carries the shared-element name; an image the server does
 * not have shows the error state.
 */
@RunWith(RobolectricTestRunner::class)
class ImagePagerAdapterTest {

    @get:Rule
    val server = ApiServerRule()

    @Test
    fun pagesShowTheServersImagesAndReportTaps() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            var tapped: Image? = null
            val (pager, adapter) = pager(controller.get(), """[{"type":"image","id":"img-1"},{"type":"image","id":"img-2"}]""",
                    object : ImagePagerAdapter.OnTapListener {
                        override fun onTap(image: Image, outside: Boolean) {
                            tapped = image
                        }
                    })
            val photos = pages(pager).map { it.findViewById<PhotoView>(R.id.image) }
            val states = pages(pager).map { it.findViewById<LoadingStateView>(R.id.loading_state) }
            // Both drawables must be loaded and both states back to IDLE at the same moment before
            // waiting stops.
            waitFor { photos.all { it.drawable != null } && states.all { it.state == LoadingStateView.State.IDLE } }

            assertEquals(2, photos.size)
            states.forEach { assertEquals(LoadingStateView.State.IDLE, it.state) }

            // At a 1080 px width, page 0 sits at left 0 and page 1 at 1080. left == 0 therefore
            // picks img-1 whatever the child order is.
            tap(pages(pager).first { it.left == 0 }.findViewById(R.id.image))
            assertEquals("img-1", tapped?.id)

            // After page 1 is selected, only img-2's image view carries a transition name.
            // filterNotNull drops the unnamed view, so exactly one name is expected, built with a
            // null first argument.
            adapter.selectPage(1)
            val names = pages(pager).map { ViewCompat.getTransitionName(it.findViewById(R.id.image)) }
            assertEquals(listOf(TransitionNames.transitionName(null, "img-2")), names.filterNotNull())
        }
    }

    @Test
    fun anImageTheServerDoesNotHaveShowsTheErrorState() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val (pager, _) = pager(controller.get(), """[{"type":"image","id":"no-such-image"}]""")
            val state = pages(pager).single().findViewById<LoadingStateView>(R.id.loading_state)

            // The server has no image for this id, so the page settles in ERRONEOUS and its
            // PhotoView gets no drawable.
            waitFor { state.state == LoadingStateView.State.ERRONEOUS }
            assertEquals(LoadingStateView.State.ERRONEOUS, state.state)
            assertNull(pages(pager).single().findViewById<PhotoView>(R.id.image).drawable)
        }
    }

    /**
     * The screen is committed synchronously before the adapter is constructed with it. onTap
     * defaults to null for tests that do not check taps.
     */
    private fun pager(activity: MainActivity, imagesJson: String,
                      onTap: ImagePagerAdapter.OnTapListener? = null): Pair<ViewPager, ImagePagerAdapter> {
        val screen = BaseFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, screen).commitNow()
        val pager = ViewPager(activity)
        activity.findViewById<ViewGroup>(R.id.main_fragment_container).addView(pager,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val adapter = ImagePagerAdapter(screen)
        adapter.onTapListener = onTap
        pager.adapter = adapter
        // setImages runs after the adapter is attached, so the pager builds its pages from these
        // images during the layout that follows.
        adapter.setImages(ObjectMappers.getSharedMapper().readValue(imagesJson, object : TypeReference<List<Image>>() {}))
        layOut(pager)
        return pager to adapter
    }

    private fun pages(pager: ViewPager): List<View> = (0 until pager.childCount).map { pager.getChildAt(it) }

    /**
     * Idles before measuring so posted adapter work has created the pages. It idles again after
     * layout so that work started by the layout runs too.
     */
    private fun layOut(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * DOWN and UP 50 ms apart at the same point stay well under the long-press timeout, so the
     * pair counts as a tap.
     */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
    }

    /**
     * Returns as soon as the condition holds, or after 10 s without failing, idling the looper
     * between checks.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
