/*
 * A signed-in user opens tour-2's detail page directly, starts the review from the More menu,
 * gives four stars and a text, and saves. The test then checks the save toast, follows the store
 * prompt, which must start an intent ending in details?id= and the app's package, and waits for
 * that prompt to close. Only then does syncToServer run, so its result must carry the saved text,
 * the tour's id and the 4.0 assessment. The sync comes last because the review is saved locally
 * first.
 */
package com.zendelix.showcase.modules

import android.view.View
import android.widget.EditText
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.AppReviewRequestDialog
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.syncToServer
import com.zendelix.showcase.modules.ScreenSteps.tap
import com.zendelix.showcase.modules.ScreenSteps.tapMore
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.ScreenSteps.waitForScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A review written from a tour's page ("More", "Write a review") with its stars is saved and reaches
 * the server with the next sync, about that tour; the editor closes and a good rating brings the
 * prompt to rate the app in the store.
 */
@RunWith(RobolectricTestRunner::class)
class EditCommentFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    /**
     * Gives the string resources and the package name that the store link is checked against.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun reviewWrittenOnATourPageReachesTheServerOnSync() {
        signIn("hiker", "alpine-pass")
        startApp { activity ->
            activity.push(OoiDetailFragment.newInstance("tour-2", OoiType.TOUR), null)
            val page = waitFor { activity.topModule as? OoiDetailFragment }
            tapMore(activity, page, app.getString(R.string.ooi_menu_rate))

            // Stays null until the editor is on top and has a view.
            val editor = waitFor { (activity.topModule as? EditCommentFragment)?.view }
            // The fourth star is the rating that the server payload must show as 4.0.
            editor.findViewById<View>(R.id.star_four).performClick()
            editor.findViewById<EditText>(R.id.edit_text_comment).setText("Loud and wet in the gorge")
            // button_left saves the review; the checks below rely on the editor closing after this
            // click.
            editor.findViewById<View>(R.id.button_left).performClick()
            assertTrue(waitFor { activity.topModule !is EditCommentFragment })
            assertEquals(app.getString(R.string.alert_save_text), ShadowToast.getTextOfLatestToast())
            // a good rating asks for one of the app in the store
            val prompt = waitForScreen(activity, AppReviewRequestDialog::class.java)
            tap(prompt.requireDialog().window!!.decorView, app.getString(R.string.app_review_request_rate))
            // The store intent's data must end with details?id= followed by this app's package
            // name.
            assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("details?id=" + app.packageName))
            // The prompt's dialog is null once it has been dismissed after the tap.
            assertTrue(waitFor { prompt.dialog == null })

            // The server's comments come back as one string, which is also the failure message, so
            // a failed check prints what the server got.
            val comments = syncToServer(server, Repository.Type.COMMENTS)
            assertTrue(comments, comments.contains("Loud and wet in the gorge") && comments.contains("\"tour-2\"") && comments.contains("\"assessment\":4.0"))
        }
    }
}
