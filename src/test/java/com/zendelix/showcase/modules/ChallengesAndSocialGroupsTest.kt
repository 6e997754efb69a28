/*
 * Runs MainActivity under Robolectric against the rule's server in two tests. The first walks the
 * challenges page, opens one challenge, signs up through its terms dialog and opens its
 * leaderboard, then pushes the groups page in the same session. The second starts signed in,
 * creates a group from the community tab's toolbar menu and finds it listed only after a sync.
 * Every step waits for what the previous one put on screen before it taps; the private waitForText
 * is this file's own wait loop, which drains the main looper and lays the window out again until a
 * text shows.
 */
package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.content.challenge.ChallengeLeaderboardHostFragment
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.modules.ScreenSteps.signIn
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.sync
import com.zendelix.showcase.modules.ScreenSteps.tap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The challenges page and the social groups page, opened in MainActivity, list the challenges and
 * the groups that the server has; a listed challenge opens its page, where the user signs up
 * through its terms and opens its leaderboard.
 */
@RunWith(RobolectricTestRunner::class)
class ChallengesAndSocialGroupsTest {

    /**
     * JUnit wants a rule on a public field or method, so the annotation is placed on the Kotlin
     * property's getter.
     */
    @get:Rule
    val server = ApiServerRule()

    /**
     * Used only to resolve string resources, so the assertions compare against the same labels the
     * app shows.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun challengesAndGroupsListTheServersEntries() {
        startApp { activity ->
            shadowOf(Looper.getMainLooper()).idle()

            activity.push(RecommendedChallengesFragment.newInstance(), null)
            // The returned list is every visible text at the moment the title showed, so the check
            // below needs the "all challenges" heading on screen at that same time.
            val challenges = waitForText(activity.window.decorView, "Three huts in one summer")
            assertTrue(challenges.contains(app.getString(R.string.challenges_allChallenges)))
            ScreenSteps.tap(activity.window.decorView, "Three huts in one summer")
            // The cast yields null until the tapped challenge's detail page has become the top
            // module.
            val page = ScreenSteps.waitFor { activity.topModule as? OoiDetailFragment }
            waitForText(page.requireView(), app.getString(R.string.challenge_leaderboard))
            ScreenSteps.tap(page.requireView(), app.getString(R.string.ooi_detail_action_challenge_signup))
            // The terms dialog is looked up by a tag equal to the request's enum name in the
            // page's child fragments; the lookup stays null until the fragment exists and has
            // built its dialog.
            val terms = ScreenSteps.waitFor { (page.childFragmentManager.findFragmentByTag(VerboseDetailAction.REQUEST_CHALLENGE_SIGNUP.name) as? DialogFragment)?.dialog }
            ScreenSteps.tap(terms.window!!.decorView, app.getString(R.string.challenge_acceptTermsSignUp))
            // The success toast is the only sign here that sign-up finished, so the leaderboard is
            // opened after it.
            ScreenSteps.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.challenges_signup_success) }
            ScreenSteps.tap(page.requireView(), app.getString(R.string.challenge_leaderboard))
            ScreenSteps.waitForScreen(activity, ChallengeLeaderboardHostFragment::class.java)

            // Pushed on top of the challenge screens, so the groups list is checked in the same
            // running app.
            activity.push(SocialGroupsFragment.newInstance(), null)
            val groups = waitForText(activity.window.decorView, "Garmisch evening walkers")
            assertTrue(groups.contains(app.getString(R.string.groups_allgroups_title)))
        }
    }

    @Test
    fun aNewGroupShowsOnTheGroupsPageAndOpensItsMembers() {
        // Signs in before the app starts, so the community screens open as that user.
        signIn("climber", "summit-pass")
        startApp { activity ->
            val root = activity.window.decorView
            activity.findViewById<View>(R.id.menu__bottom_bar__community).performClick()
            ScreenSteps.waitFor(root) { "Groups" in it }
            tap(root, "Groups")
            waitForText(root, "Garmisch evening walkers")
            // Runs the menu item's action directly, so the item does not need to be visible on the
            // toolbar.
            activity.topModule!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.item_create_social_group, 0)
            ScreenSteps.waitForScreen(activity, SocialGroupEditFragment::class.java).requireView().findViewById<EditText>(R.id.social_group_title_edit_text).setText("Marta's dawn patrol")
            tap(root, app.getString(R.string.edit_save))
            // Saving returns to the groups page; the check after the sync below shows the new
            // group there.
            ScreenSteps.waitFor { activity.topModule as? SocialGroupsFragment }
            // the app's next sync sends the group to the server, whose list the page shows
            sync(Repository.Type.SOCIAL_GROUPS)
            waitForText(root, "Marta's dawn patrol")
            // Going back and tapping Groups again rebuilds the page, which must then list the
            // group both by title and under the managed-groups heading.
            activity.onBackPressedDispatcher.onBackPressed()
            tap(root, "Groups")
            waitForText(root, "Marta's dawn patrol")
            waitForText(root, app.getString(R.string.groups_groupsImanage_title))
            tap(root, "Marta's dawn patrol")
            // The members count view exists only on the group's page, and its text is tapped below
            // to open the members.
            val members = ScreenSteps.waitFor { root.findViewById<TextView>(R.id.category_info_text_members)?.takeIf { it.isShown } }
            // The user who created the group sees no join action.
            assertTrue(app.getString(R.string.socialGroup_join) !in Screens.visibleTexts(root))
            tap(root, members.text.toString())
            ScreenSteps.waitForScreen(activity, SocialGroupMembersFragment::class.java)
        }
    }

    /**
     * Checks the visible texts at once, so it returns without idling if the text already shows.
     * Otherwise it tries for up to 10000 ms, sleeping 20 ms each round. It fails with every text
     * it saw in the message. On success it returns the list it last read.
     */
    private fun waitForText(root: View, text: String): List<String> {
        val until = System.currentTimeMillis() + 10000
        var texts = Screens.visibleTexts(root)
        while (text !in texts && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            // EXACTLY specs force a 1080 by 1920 size whatever the views ask for, so lists get a
            // real height and bind the rows that fit in it.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            texts = Screens.visibleTexts(root)
        }
        assertTrue("$text not in $texts", text in texts)
        return texts
    }
}
