/*
 * Drives the app against the local test server: it opens a tour's detail page and taps the
 * bookmark action while signed out, which shows a login sheet. It then signs in through that sheet
 * and taps again. From the list sheet it picks the row titled with the default basket name and
 * waits for the sheet to close. Robolectric only records sync requests, so the test replays the
 * requested sync by hand and reads the baskets from the server with the session's token. Every
 * screen lookup goes through waitFor, which runs the main looper and polls until the lambda gives
 * a non-null value.
 */
package com.zendelix.showcase.content.verbose

import android.accounts.AccountManager
import android.content.SyncResult
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.AppSyncAdapter
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.R
import com.zendelix.showcase.modules.ScreenSteps
import com.zendelix.showcase.Screens
import com.zendelix.showcase.community.login.LoginBottomSheetFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.modules.OoiDetailFragment
import java.net.HttpURLConnection
import java.net.URL
import com.zendelix.showcase.modules.ScreenSteps.startApp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Bookmarking a tour on its page asks a signed-out person to sign in; signed in, the bookmark
 * sheet offers the user's lists, and the tour put into "My list" reaches the user's lists on the
 * server.
 */
@RunWith(RobolectricTestRunner::class)
class BookmarkTest {

    /**
     * A fresh server for each test; serverLists builds its request URL from this rule's base URL.
     */
    @get:Rule
    val server = ApiServerRule()

    /**
     * Supplies the strings the screens show, the account manager and the SDK entry point.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bookmarkAsksForSignInThenPutsTheTourIntoAList() {
        startApp { activity ->
            activity.push(OoiDetailFragment.newInstance("tour-1", OoiType.TOUR), null)
            // The safe cast yields null until the pushed fragment is on top, so waitFor keeps
            // polling until then.
            val page = waitFor { activity.topModule as? OoiDetailFragment }

            // Signed out, this tap is expected to add a LoginBottomSheetFragment among the page's
            // child fragments.
            bookmarkButton(page).performClick()
            val sheet = waitFor { page.childFragmentManager.fragments.filterIsInstance<LoginBottomSheetFragment>().firstOrNull() }
            ScreenSteps.logIn(sheet, "hiker", "alpine-pass")
            // The lambda gives true once the sheet has left, meaning the sign-in was accepted. If
            // an alert dialog shows inside the sheet, the test fails at once with that dialog's
            // texts. Otherwise it gives null and keeps waiting.
            waitFor {
                if (!sheet.isAdded) true else sheet.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>()
                    .firstOrNull()?.let { error("refused: " + Screens.visibleTexts(it.dialog!!.window!!.decorView)) }
            }

            // The button is looked up afresh, not kept from the first tap; signed in, this tap
            // opens the sheet tagged "BOOKMARK".
            bookmarkButton(page).performClick()
            val lists = waitFor { page.childFragmentManager.findFragmentByTag("BOOKMARK") as BookmarkBottomSheetDialog? }
            // Gives null while the sheet has no view or no laid-out row shows the default basket
            // title, so the rows must be on screen before the tap.
            val myList = waitFor {
                val recycler = lists.view?.findViewById<RecyclerView>(R.id.recycler_view)
                (0 until (recycler?.childCount ?: 0)).map { recycler!!.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.text).text.toString() == app.getString(R.string.basket_defaultTitle) }
            }
            myList.performClick()
            // Gives null while the sheet is still added, so this waits for the pick to close it.
            waitFor { if (lists.isAdded) null else true }

            // The sync framework runs the sync that the sheet asked for (Robolectric only records it).
            val account = AccountManager.get(app).accounts.single()
            val authority = app.getString(R.string.sync_authority)
            // single() fails unless exactly one account exists. The extras are those of the sync
            // that was last requested for that account and authority, so the adapter runs that
            // same sync.
            val asked = ShadowContentResolver.getStatus(account, authority).syncExtras
            AppSyncAdapter(app, false).onPerformSync(account, asked, authority, null, SyncResult())
            // The !! fails the test if sign-in left no active session.
            val token = OAX(app).communityX().user().activeSession!!.token
            val onServer = serverLists(token)
            // On failure the message is the server's whole reply; the check looks only for the two
            // quoted strings in the raw JSON.
            assertTrue(onServer, onServer.contains("\"default\"") && onServer.contains("\"tour-1\""))
        }
    }

    /**
     * Polls for a child of the action row whose text is the bookmark title. Each child checked
     * before the match is cast to Button, so any other view type there throws.
     */
    private fun bookmarkButton(page: OoiDetailFragment): View {
        return waitFor {
            val actions = page.view?.findViewById<ViewGroup>(R.id.ooi_detail_actions)
            (0 until (actions?.childCount ?: 0)).map { actions!!.getChildAt(it) }
                .firstOrNull { (it as Button).text.toString() == app.getString(R.string.button_title_bookmark) }
        }
    }

    /** The user's lists as the server keeps them. */
    private fun serverLists(token: String): String {
        // A plain GET on the server's baskets path, authorised by the X-Token header.
        val connection = URL(server.baseUrl() + "v2/sync/baskets").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", token)
        // With an error status, HttpURLConnection.getInputStream throws instead of returning a
        // body; use closes the stream after reading.
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Polls the lambda with a 20 s deadline and returns its first non-null result. Each try first
     * runs the main looper, so posted UI work is done before the lambda looks. At 20 ms per sleep
     * that is about a thousand tries.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 20000
        shadowOf(Looper.getMainLooper()).idle()
        var result = value()
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        // A timeout ends in IllegalStateException with this message, not in a null.
        return checkNotNull(result) { "not seen within 20 s" }
    }
}
