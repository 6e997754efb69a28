/*
 * Runs against the local API server started by ApiServerRule and reaches the accounts screen
 * through fromSettings with a user's credentials and the settings entry title. The screen is
 * polled until Connect appears. The test then calls the account's button URL itself, with the
 * session token, as the web view would, and opens and closes the web page fragment. Polling until
 * Disconnect shows checks that the screen picked up the new state after the page was left.
 */
package com.zendelix.showcase.settings

import android.os.Looper
import android.view.View
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.modules.ConnectAccountWebFragment
import com.zendelix.showcase.modules.ScreenSteps
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The connected accounts, from the settings list: the server's outside account with its consent and a
 * Connect button; once the account's web flow has connected it, leaving the page shows Disconnect.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectedAccountsFragmentTest {

    @get:Rule
    val server = ApiServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheAccountAndShowsItConnectedAfterItsWebFlow() {
        fromSettings("climber", "summit-pass", "Connected accounts") { activity, _ ->
            val manager = activity.supportFragmentManager
            // The safe cast yields null until the top module's first child fragment is the
            // accounts screen, so the wait keeps going until then.
            val screen = ScreenSteps.waitFor { activity.topModule?.childFragmentManager?.fragments?.firstOrNull() as? ConnectedAccountsFragment }
            val texts = waitForTexts(screen, app.getString(R.string.connectedAccounts_connect))
            assertTrue(texts.containsAll(listOf("Trail Watch", "Send planned tours to the watch")))

            // The account's own web page connects it, as the web view would open it.
            val token = OAX(app).community().user().activeSession!!.token
            // single() fails the test unless the server returns exactly one account. The session
            // token is appended to its button URL as a query parameter.
            val url = OAX(app).community().user().connectedAccounts.sync()!!.single().buttonUrl + "?token=" + token
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertTrue(it.isSuccessful) }

            val page = ConnectAccountWebFragment.UrlResolver.resolve(url)
            manager.beginTransaction().add(R.id.main_fragment_container_overlay, page).commitNow()
            // Both commits run synchronously, so the page is created and then removed. Leaving the
            // page is what the screen must react to.
            manager.beginTransaction().remove(page).commitNow()

            waitForTexts(screen, app.getString(R.string.connectedAccounts_disconnect))
        }
    }

    /**
     * Polls every 20 ms for up to 10 s. Each round drains the main looper and lays the root out at
     * 1080x1920 so that visibleTexts sees the current views. It returns the last texts read, and
     * the assertion message lists those texts if the wanted one never appeared.
     */
    private fun waitForTexts(screen: ConnectedAccountsFragment, text: String): List<String> {
        val until = System.currentTimeMillis() + 10000
        var texts = emptyList<String>()
        while (!texts.contains(text) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            val root = screen.requireView()
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            texts = Screens.visibleTexts(root)
        }
        assertTrue("$text in $texts", texts.contains(text))
        return texts
    }
}
