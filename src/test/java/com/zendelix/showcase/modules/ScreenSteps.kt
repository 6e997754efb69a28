package com.zendelix.showcase.modules

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.sdk.ApiServerRule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.AppSyncAdapter
import com.zendelix.sdk.api.sync.BaseSyncAdapter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import com.zendelix.showcase.Screens
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What a person does on a screen of MainActivity: type into the search bar, tap a text, wait for the server. */
object ScreenSteps {

    /** Taps the search bar of the screen and types the word. */
    fun type(root: View, word: String) {
        val field = root.findViewById<EditText>(R.id.search_edit_text)
        field.requestFocus()
        field.setText(word)
        layOut(root)
    }

    /** Whether a shown text starts with the text (a title may carry its labels). */
    fun shows(texts: List<String>, text: String) = texts.any { it.startsWith(text) }

    /** Taps the shown text (the nearest clickable view holding it). */
    fun tap(root: View, text: String) {
        var view: View? = find(root, text)
        assertTrue("'$text' not in ${Screens.visibleTexts(root)}", view != null)
        while (view != null && !view.hasOnClickListeners()) {
            view = view.parent as? View
        }
        view!!.performClick()
        layOut(root)
    }

    /** Searches the word and opens the listed object with the title; returns the shown texts. */
    fun searchAndOpen(root: View, word: String, title: String): List<String> {
        searchAndTap(root, word, title)
        return waitFor(root) { title in it.drop(it.indexOf(title) + 1) }
    }

    /** Searches the word and taps the listed object with the title. */
    fun searchAndTap(root: View, word: String, title: String) {
        layOut(root)
        type(root, word)
        waitFor(root) { shows(it, "Search for “$word”") }
        tap(root, "Search for “$word”")
        waitFor(root) { shows(it, title) && !shows(it, "Search for") }
        tap(root, title)
    }

    /** Lays the (tall) screen out until the condition holds on the shown texts (at most 10 s); returns them. */
    fun waitFor(root: View, condition: (List<String>) -> Boolean): List<String> {
        val until = System.currentTimeMillis() + 10_000
        var texts = Screens.visibleTexts(root)
        while (!condition(texts) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            layOut(root)
            texts = Screens.visibleTexts(root)
        }
        assertTrue("shown: $texts", condition(texts))
        return texts
    }

    /** Idles the main thread until the value is there and not false (at most 10 s); returns it. */
    fun <T> waitFor(value: () -> T?): T {
        val until = System.currentTimeMillis() + 10000
        var result = value()
        while ((result == null || result == false) && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            result = value()
        }
        return result!!
    }

    /** Signs the server's user in, as the login does, and loads the profile with a sync. */
    fun signIn(user: String, password: String) {
        OAX(RuntimeEnvironment.getApplication()).community().user().prepareLogin(user, password)
        sync(Repository.Type.USER_PROFILE)
    }

    /** Starts the app as its launcher icon does and hands its activity to the steps; the activity ends after them. */
    fun startApp(steps: (MainActivity) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup().use { steps(it.get()) }
    }

    /** Has the system bind the app's service to the screen that asks for it. */
    fun bindService(type: Class<out Service>) {
        val app = RuntimeEnvironment.getApplication()
        val service = Intent(app, type)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, ComponentName(app, type),
            Robolectric.buildService(type, service).create().get().onBind(service))
    }

    /** Opens the map's speed dial and taps its option with the text. */
    fun tapMapOption(activity: MainActivity, text: String) {
        val root = activity.window.decorView
        layOut(root)
        waitFor { activity.findViewById<View>(R.id.button_additional_map_options)?.takeIf { it.isShown } }.performClick()
        layOut(root)
        tap(root, text)
    }

    /** Plans a route from the object's page: its toolbar item, then the route planner in the getting-there chooser. */
    fun planARoute(activity: MainActivity, page: Fragment) {
        val toolbar = waitFor {
            layOut(activity.window.decorView)
            page.view?.findViewById<Toolbar>(R.id.toolbar)?.takeIf { it.menu.findItem(R.id.ooi_menu_plan_a_route)?.isVisible == true }
        }
        toolbar.menu.performIdentifierAction(R.id.ooi_menu_plan_a_route, 0)
        val chooser = waitFor { chooser(activity.supportFragmentManager)?.dialog?.takeIf { it.isShowing } }.window!!.decorView
        layOut(chooser)
        tap(chooser, activity.getString(R.string.tourplanner))
        tap(chooser, activity.getString(R.string.tourplanner_next))
    }

    /** Opens the "More" list of an object's page, scrolls to the entry and taps it. */
    fun tapMore(activity: MainActivity, page: Fragment, entry: String) {
        val more = activity.getString(R.string.ooi_detail_action_more)
        waitFor(activity.window.decorView) { shows(it, more) }
        tap(activity.window.decorView, more)
        val dialog = waitFor { page.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().firstOrNull() }
        val dialogRoot = waitFor { dialog.dialog?.window?.decorView }
        waitFor { findList(dialogRoot) }.scrollToPosition(dialog.getItems()!!.indexOf(entry))
        layOut(dialogRoot)
        tap(dialogRoot, entry)
    }

    fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** Waits until the activity shows a screen (a module, sheet or dialog, at any depth) of the type; returns it. */
    fun <T : Fragment> waitForScreen(activity: MainActivity, type: Class<T>): T =
        waitFor { fragments(activity.supportFragmentManager).firstOrNull { type.isInstance(it) && it.view != null }?.let(type::cast) }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun chooser(manager: FragmentManager): AlertDialogFragment? =
        manager.fragments.firstNotNullOfOrNull { it as? AlertDialogFragment ?: chooser(it.childFragmentManager) }

    /** Runs the app's sync adapter for one repository. */
    fun sync(type: Repository.Type) {
        val app = RuntimeEnvironment.getApplication()
        val extras = Bundle().apply { putString(BaseSyncAdapter.EXTRA_REPOSITORIES, type.mIdentifier) }
        AppSyncAdapter(app, false).onPerformSync(null, extras, app.getString(R.string.sync_authority), null, SyncResult())
    }

    /** Runs the sync of one repository and answers the user's objects of it as the server keeps them. */
    fun syncToServer(server: ApiServerRule, type: Repository.Type): String {
        sync(type)
        val connection = URL(server.baseUrl() + "v2/sync/${type.mIdentifier}?since=0").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Token", OAX(RuntimeEnvironment.getApplication()).community().user().activeSession!!.token)
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }

    /** In the location picker an editor opened: holds a finger on the map (its middle unless told how far across) and saves the point. */
    fun placeOnMap(activity: MainActivity, across: Float = 0.5f) {
        val picker = waitFor { (activity.topModule as? GeometryPickerFragment)?.takeIf { it.view != null } }
        layOut(activity.window.decorView)
        val map = findMapView(activity.findViewById(R.id.main_map_container))!!
        longPress(map, map.width * across)
        picker.requireView().findViewById<View>(R.id.button_save).performClick()
    }

    /** Touches the view (its middle unless given) with a finger and lifts it. */
    fun touch(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether the two views, both laid out on the screen, overlap there. */
    fun overlap(first: View, second: View): Boolean {
        val (a, b) = listOf(first, second).map { view ->
            assertTrue("$view not laid out", view.isShown && view.width > 0 && view.height > 0)
            IntArray(2).also(view::getLocationOnScreen).let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
        }
        return Rect.intersects(a, b)
    }

    /** Holds a finger on the view (its middle unless given) for a second. */
    fun longPress(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Chooses the e-mail login where the sheet offers single sign-on first, types the name and password into its form and taps login. */
    fun logIn(sheet: Fragment, name: String, password: String) {
        shadowOf(Looper.getMainLooper()).idle()
        sheet.childFragmentManager.findFragmentByTag("login_single_sign_on_fragment")?.view?.takeIf { it.isShown }
            ?.findViewById<View>(R.id.button_login_with_email)?.performClick()
        val form = waitFor { sheet.childFragmentManager.findFragmentByTag("login_email_fragment")?.view?.takeIf { it.isShown } }
        form.findViewById<EditText>(R.id.edit_text_email).setText(name)
        form.findViewById<EditText>(R.id.edit_text_password).setText(password)
        form.findViewById<View>(R.id.button_login).performClick()
    }

    /** Lets the app use the location and puts the device's GPS fix at the given place. */
    fun standAt(latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER)
        here.latitude = latitude
        here.longitude = longitude
        here.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
    }

    fun layOut(root: View) {
        shadowOf(Looper.getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The views of the type in this view's tree, the view itself included. */
    fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? {
        if (!view.isShown) {
            return null
        }
        if (view is TextView && view.text.startsWith(text)) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                find(view.getChildAt(i), text)?.let { return it }
            }
        }
        return null
    }
}
