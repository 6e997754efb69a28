package com.zendelix.showcase.content.verbose

import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.R
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.ScreenSteps.searchAndOpen
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the app's start, through search, the parts of a detail page: the category row, the author,
 * the footer of actions, a recorded track's statistics, a closed tour's condition report and the
 * previews of reviews, questions and posts, each with the server's data.
 */
@RunWith(RobolectricTestRunner::class)
class DetailPagePartsTest {

    @get:Rule
    val server = ApiServerRule()

    @After
    fun billingAnswersNoAgain() {
        ConnectivityHelper.BillingAvailability.available = false
    }

    @Test
    fun aTourPageShowsItsCategoryAuthorAndActionFooter() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "Reintal", "Zugspitze via Reintal")
            // the footer offers the first three actions of the tour's menu and "More"
            waitFor(root) { page -> listOf("Hiking trail", "Wetterstein Mountains", "Carl Climber", "Bookmark", "Download", "More").all { text -> text in page } }
        }
    }

    @Test
    fun aTrackPageShowsItsStatistics() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "Riessersee", "Riessersee morning run")
            val page = waitFor(root) { page -> listOf("5 mi", "2,920 ft", "25%", "50%", "0:50 h", "6 mph", "9 mph", "Heidi Hiker").all { text -> text in page } }
            // rows without data stay hidden
            assertFalse(page.toString(), "Recorded distance" in page)
        }
    }

    @Test
    fun aTourPagePreviewsItsReviewsAndQuestions() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "Reintal", "Zugspitze via Reintal")
            // the rating summary with the two reviews, the latest question
            waitFor(root) { page -> listOf("4.5", "Early July there was still snow above the Knorrhütte.",
                "Start early, the Reintal is longer than it looks.", "Where can I fill my bottles above the Reintalangerhütte?").all { text -> text in page } }
            // the community's images: a tap on the preview (once it shows its photo's credit) opens the image of the review
            waitFor(root) { page -> "Photo: Heidi Hiker" in page }
            root.findViewById<View>(R.id.ooi_detail_images).findViewById<View>(R.id.view_pager_primary_image_view).performClick()
            waitFor(root) { texts -> texts.any { text -> text.endsWith(": Dawn in the Reintal") } }
        }
    }

    @Test
    fun aClosedTourShowsItsConditionReportInItsCurrentInformation() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "circuit", "Partnach Gorge circuit")
            tap(root, "Closed: see the current information")
            waitFor(root) { page -> "Rockfall closed the path below the Graseck bridge." in page }
        }
    }

    @Test
    fun aGroupPagePreviewsItsPosts() {
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "walkers", "Garmisch evening walkers")
            // the post's four images: three tiles, the last one counting the one more
            waitFor(root) { page -> "We meet at the Kurpark fountain this Thursday at seven." in page && "+1" in page }
        }
    }

    @Test
    fun aPremiumTourIsSoldOnItsPageAndKeepsItsPreviewsLocked() {
        ConnectivityHelper.BillingAvailability.available = true
        startApp { activity ->
            val root = activity.window.decorView
            searchAndOpen(root, "Hochgrat", "Hochgrat ridge walk")
            val page = waitFor(root) { page -> "This is premium content." in page && "Included in Pro" in page }
            // without access the community previews stay away
            assertFalse(page.toString(), "Questions and answers" in page || "Read more" in page)
            val tour = activity.topModule as OoiDetailFragment
            tap(root, "Included in Pro")
            assertTrue(waitFor { tour.childFragmentManager.fragments.any { fragment -> fragment is LoginBottomSheetFragment } })
        }
    }
}
