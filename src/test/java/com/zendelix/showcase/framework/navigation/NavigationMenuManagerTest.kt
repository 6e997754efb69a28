/*
 * Drives MainActivity from its start through the ScreenSteps helpers, with an ApiServerRule
 * applied around each test. The start helper lays out the window's decor view before handing the
 * activity and that root to a test's steps. A typical step taps a shown text with click, which
 * climbs to the nearest view that has a click listener and then idles the main looper. It then
 * waits until the activity's top module has the expected type and the root shows the expected
 * text. openDrawer and settle work as a pair: a tap on the search bar's menu button starts the
 * drawer, and settle advances frames until the drawer reaches the wanted state.
 */
package com.zendelix.showcase.framework.navigation

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.zendelix.sdk.ApiServerRule
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.framework.GenericItemsFragment
import com.zendelix.showcase.modules.AdditionalMapDataModule
import com.zendelix.showcase.modules.CategoryTreeFragment
import com.zendelix.showcase.modules.ListMapModuleFragment
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.RecommendedChallengesFragment
import com.zendelix.showcase.settings.SettingsFragment3
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.PrivacySettingsFragment
import com.zendelix.showcase.modules.ProjectPageFragment
import com.zendelix.showcase.modules.ScreenSteps.layOut
import com.zendelix.showcase.modules.ScreenSteps.planARoute
import com.zendelix.showcase.modules.ScreenSteps.shows
import com.zendelix.showcase.modules.ScreenSteps.standAt
import com.zendelix.showcase.modules.ScreenSteps.startApp
import com.zendelix.showcase.modules.ScreenSteps.waitFor
import com.zendelix.showcase.modules.SearchResultsFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * From the app's start: the bottom bar and the drawer (its main and activities menus), as the app
 * builder's menus configure them, open their items' modules; back closes the open drawer.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationMenuManagerTest {

    @get:Rule
    val server = ApiServerRule()

    /**
     * The Robolectric application the activity runs in, so settings made on its shadow reach the
     * app under test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bottomBarShowsItsItemsAndEachOpensItsModule() = start { activity, root ->
        // the system hands the recorder's service to the recorder's screen
        val service = Robolectric.buildService(TrackRecorderService::class.java).create().get()
        // Registers the binder of a service built by Robolectric for the recorder's component, so
        // a bindService call for that component is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))
        val bar = activity.findViewById<View>(R.id.main_bottom_bar)
        // The order is part of the check: Map comes first in the bar.
        assertEquals(listOf("Map", "Discover", "My Page", "Tracking"), Screens.visibleTexts(bar))
        assertTrue(activity.topModule is SearchResultsFragment)

        // each item's module, and what it shows first
        for ((title, module, shown) in listOf(
                Triple("Discover", ProjectPageFragment::class.java, "Welcome to the Wetterstein"),
                Triple("My Page", MyPageModule::class.java, "My Page"),
                Triple("Tracking", TrackRecorderModuleFragment::class.java, "Start"),
                Triple("Map", SearchResultsFragment::class.java, app.getString(R.string.StartSearch)))) {
            // Map is last in the list, so the loop ends back on the module the app starts with,
            // which the check after the loop expects.
            click(bar, title)
            // takeIf turns a module of another type into null, so the wait goes on until the
            // tapped item's module is on top.
            waitFor { activity.topModule?.takeIf { module.isInstance(it) } }
            waitFor(root) { shows(it, shown) }
        }
        assertTrue(activity.topModule is SearchResultsFragment)

        // back closes the open drawer and the app stays; the drawer's activities menu opens the recorder too
        openDrawer(activity, root)
        // Back with the drawer open must not finish the activity; the drawer takes the press
        // instead.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // open = false waits for the drawer to finish sliding closed before it is opened again.
        settle(activity, root, open = false)
        openDrawer(activity, root)
        click(activity.findViewById(R.id.main_activities_menu), "Tracking")
        // The result of waitFor is used without a null check, so the wait ends only with a
        // TrackRecorderModuleFragment on top.
        assertTrue(waitFor { activity.topModule as? TrackRecorderModuleFragment }.isAdded)
    }

    @Test
    fun drawerItemOfEachTypeOpensItsScreen() = start { activity, root ->
        val website = Uri.parse("https://www.example.com/")
        // An example browser activity that accepts https VIEW intents, so the Website item's
        // intent resolves and Robolectric records it as started.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("org.example.browser", "Browser"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("org.example.browser", "Browser"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })

        // each item, its screen, and what the screen shows
        val items = listOf(
            Triple("Settings", SettingsFragment3::class.java, "Developer mode"),
            Triple("Information", GenericItemsFragment::class.java, "Imprint"),
            Triple("More", GenericItemsFragment::class.java, "Plan a route"),
            Triple("Highlights", ListMapModuleFragment::class.java, "Reintalangerhütte"),
            Triple("Lists", ListMapModuleFragment::class.java, "No results"),
            Triple("Categories", CategoryTreeFragment::class.java, "Hiking trail"),
            Triple("Avalanche report", ListMapModuleFragment::class.java, "Avalanche report Wetterstein"),
            Triple("Challenges", RecommendedChallengesFragment::class.java, "Three huts in one summer"),
            Triple("Route planner", TourPlannerFragment::class.java, "Choose a starting point"),
            Triple("Map content", AdditionalMapDataModule::class.java, "My Map"),
            Triple("Eibsee viewpoint", OoiDetailFragment::class.java, "Eibsee viewpoint"))
        for ((title, screen, shown) in items) {
            // Each item is opened from the map: the back press at the end of every pass returns to
            // the search results before the next openDrawer taps the search bar's button.
            openDrawer(activity, root)
            click(activity.findViewById(R.id.main_menu), title)
            // Waiting for a created view as well lets requireView below run without throwing.
            val module = waitFor { activity.topModule?.takeIf { screen.isInstance(it) && it.view != null } }
            waitFor(root) { shows(it, shown) }
            // a screen laid over the map hides what lies under it
            assertTrue(title, module !is AdditionalMapDataModule || module.requireView().background != null)
            if (title == "Information") {
                // the portal pages' privacy page turns the usage statistics off
                click(root, app.getString(R.string.menu_privacy))
                val privacy = waitFor { activity.topModule as? PrivacySettingsFragment }
                waitFor(root) { shows(it, app.getString(R.string.privacy_tracking)) }
                // Flipping the switch must turn usage statistics off, as AnalyticsTracker then
                // reports for the app.
                privacy.requireView().findViewById<Switch>(R.id.privacy_switch).performClick()
                assertFalse(AnalyticsTracker.isEnabled(app))
                activity.onBackPressed()
                // The identity check (===) requires back to return to the same Information screen
                // instance, not a new one.
                waitFor { activity.topModule?.takeIf { it === module } }
            }
            activity.onBackPressed()
            waitFor { activity.topModule as? SearchResultsFragment }
        }

        // the web page opens in the browser, and the map is back
        openDrawer(activity, root)
        click(activity.findViewById(R.id.main_menu), "Website")
        // nextStartedActivity is null until an activity has been started, so waitFor keeps polling
        // until the Website item's intent is recorded; its data must be the site's URI.
        assertEquals(website, waitFor { shadowOf(activity).nextStartedActivity }.data)
        assertTrue(waitFor { activity.topModule as? SearchResultsFragment }.isAdded)
    }

    @Test
    fun routePlannerFromTheDrawerTakesTheWayPointsToAPointOfInterest() {
        // The position is set before the app starts, so it is already in place when the route is
        // planned.
        standAt(47.4917, 11.0955)
        start { activity, root ->
            openDrawer(activity, root)
            click(activity.findViewById(R.id.main_menu), app.getString(R.string.tourplanner))
            val planner = waitFor { activity.topModule as? TourPlannerFragment }

            // a swipe from the edge opens the drawer over the planner
            activity.findViewById<DrawerLayout>(R.id.main_drawer).openDrawer(GravityCompat.START)
            settle(activity, root)
            click(activity.findViewById(R.id.main_menu), "Eibsee viewpoint")
            val page = waitFor { activity.topModule as? OoiDetailFragment }
            planARoute(activity, page)

            // the planner that the drawer opened takes the way points
            assertTrue(waitFor { activity.topModule as? TourPlannerFragment } === planner)
            // Passes once the root shows both way point labels.
            waitFor(root) { listOf("A", "B").all { text -> text in it } }
        }
    }

    private fun start(steps: (MainActivity, View) -> Unit) {
        startApp { activity ->
            val root = activity.window.decorView
            // Laying out first gives the views their sizes before any step taps them.
            layOut(root)
            steps(activity, root)
        }
    }

    /** Taps the search bar's menu button, as a person opens the drawer from the map. */
    private fun openDrawer(activity: MainActivity, root: View) {
        layOut(root)
        activity.findViewById<View>(R.id.image_navigation).performClick()
        settle(activity, root)
    }

    /** Lets the drawer slide open (or closed): frames pass (the drawer moves as it is drawn). */
    private fun settle(activity: MainActivity, root: View, open: Boolean = true) {
        val drawer = activity.findViewById<DrawerLayout>(R.id.main_drawer)
        // Ten-second wall-clock cap; if the drawer never reaches the state, the loop stops and the
        // check below fails, showing both values.
        val until = System.currentTimeMillis() + 10_000
        while (drawer.isDrawerOpen(GravityCompat.START) != open && System.currentTimeMillis() < until) {
            // Each pass advances the main looper by 16 ms, about one frame at 60 per second, and
            // computeScroll moves the drawer's settling on as a drawn frame would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
        }
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START))
        // Lays the root out again so the items now on screen have positions before they are
        // tapped.
        layOut(root)
    }

    /** Taps the text shown in the view (its nearest clickable view). */
    private fun click(view: View, text: String) {
        var target: View? = find(view, text)
        // The failure message lists the visible texts, showing what was on screen instead.
        assertTrue("'$text' not in ${Screens.visibleTexts(view)}", target != null)
        // The matched text may have no listener of its own, so the walk goes up through the
        // parents to the first one that has. If no ancestor has one, target ends null and the !!
        // below throws.
        while (target != null && !target.hasOnClickListeners()) {
            target = target.parent as? View
        }
        target!!.performClick()
        // Runs the work the click posted, such as fragment transactions, before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(view: View, text: String): View? = when {
        // A view that is not shown prunes its whole subtree, so hidden screens beneath the top one
        // are never matched.
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        // Children are searched in order and the first match wins; the text must match exactly.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
