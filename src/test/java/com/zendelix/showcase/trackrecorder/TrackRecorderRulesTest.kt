/*
 * Checks the recorder's views, navigation notification, challenge tracking and watch settings sync
 * in isolation, under a plain Application and Robolectric. Route state is not recorded but built
 * by course(), which packs a route length of 1000 m, how far along the fix is, how far off the
 * route it is and one optional crossing into a RouteCourse. texts() reads back what a view shows
 * as a list in tree order, and most assertions compare that list. Figures are expected in imperial
 * units, as the test locale formats them. Challenges and crossings are parsed from inline JSON
 * with the app's shared mapper.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.content.Context
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.R
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.content.challenges.tracking.ChallengeTracker
import com.zendelix.showcase.navigation.NavigationNotifier
import com.zendelix.showcase.navigation.crossing.RouteCrossingView
import com.zendelix.showcase.trackrecorder.dashboard.RouteCourseView
import com.zendelix.showcase.trackrecorder.dashboard.RouteCourseView.CellType
import com.zendelix.showcase.wear.service.PhoneSettingsSync
import com.zendelix.showcase.wear.sync.WearSync
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Rules the recorder and its navigation rest on: the dashboard's cells and figures, what the
 * crossing view and the notification show on and off the route, the challenge check-ins and the
 * settings shared with a watch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackRecorderRulesTest {

    /**
     * Context, OAX client and formatter are shared within one test and handed to every bind and
     * update call.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val oax = OAX(context)
    private val formatter = OoiFormatter.create(context)

    /**
     * The route length is fixed at 1000 m, so the remaining distance is 1000 − covered: covered =
     * 400 leaves 600 m. The same fix is given to LocationMatch twice, together with
     * distanceToRoute. A crossingAt value adds one crossing at that distance along the route, and
     * null adds none.
     */
    private fun course(onRoute: Boolean, distanceToRoute: Double, covered: Double, crossingAt: Double? = null): RouteCourse {
        val fix = Location("gps")
        val crossings = listOfNotNull(crossingAt?.let {
            // The crossing carries only an announcement sign, whose text and type the crossing
            // view and notification show.
            RouteCourse.RouteCrossing(ObjectMappers.getSharedMapper().readValue("""{"announcement":{"sign":{"text":"Turn left","type":"left"}}}""", Crossing::class.java), it)
        })
        // The route geometry is an empty feature collection, since these views are checked only on
        // distances and crossings.
        return RouteCourse(GeoJsonFeatureCollection.builder().build(), RouteCourse.LocationMatch(fix, fix, distanceToRoute), onRoute, false, covered, 1000.0, crossings)
    }

    /**
     * A depth-first walk that skips any view not VISIBLE together with its whole subtree, and
     * drops empty texts. The list keeps tree order, and the list equality assertions depend on
     * that order.
     */
    private fun texts(view: View): List<String> {
        val found = ArrayList<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) found.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(view)
        return found
    }

    @Test
    fun dashboardHidesEmptyCellsAndCountsDownWithTheAverageSpeed() {
        // Three cell types for four cells leave the fourth cell empty.
        val dashboard = RouteCourseView(context, listOf(CellType.CURRENT_SPEED_VIEW, CellType.AVERAGE_SPEED_VIEW, CellType.REMAINING_TIME_VIEW))
        // the fourth cell is empty: it and the end column's divider are gone, the column is one cell high
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.cell_four).visibility)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.divider_horizontal_end).visibility)
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.divider_vertical).visibility)
        assertEquals(1f, dashboard.findViewById<LinearLayout>(R.id.end_cell_layout).weightSum)

        val course = course(onRoute = true, distanceToRoute = 0.0, covered = 400.0)
        dashboard.bindRouteCourse(oax, glide(), formatter, course)
        // With no collector data bound yet, some cell shows the dash placeholder.
        assertTrue(texts(dashboard).contains("–"))

        val data = DataCollectorBundle().apply { currentSpeed = 5.0; averageSpeed = 2.0 }
        // Data are bound before the course is bound again, so the remaining time uses the 2 m/s
        // average: 600 m / 2 m/s = 300 s, shown as 0:05 h. The average 2 m/s is about 4.47 mph,
        // shown as 4.5 mph.
        dashboard.bindDataCollector(oax, glide(), formatter, data)
        dashboard.bindRouteCourse(oax, glide(), formatter, course)
        // 5 m/s is 11.2 mph (the test locale uses miles); 600 m left at 2 m/s take 5 minutes
        assertTrue(texts(dashboard).toString(), texts(dashboard).containsAll(listOf("11.2 mph", "4.5 mph", "0:05 h")))

        // only the start column: no divider between the columns, the column takes the whole width
        dashboard.findViewById<FrameLayout>(R.id.cell_three).removeAllViews()
        // The layout checks come after setCell, so the test relies on setCell working out the
        // columns again after cell three's content was removed by hand.
        dashboard.setCell(1, CellType.MOVING_TIME_VIEW)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.divider_vertical).visibility)
        // The dashboard's own weight sum of 1 means the start column alone fills it.
        assertEquals(1f, dashboard.weightSum)
    }

    /**
     * A new Glide handle for the context is made on each call.
     */
    private fun glide() = OAGlide.with(context)

    /**
     * Native graphics gives bitmaps real pixels, which the pixel comparison in this test needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun crossingViewAndNotificationShowTheWayBackOnlyBeyondTheTolerance() {
        val view = RouteCrossingView(context)
        // 2 m off the route gives only the label, without a distance. 40 m is about 131.2 ft,
        // shown as 130 ft.
        view.update(oax, glide(), formatter, course(onRoute = false, distanceToRoute = 2.0, covered = 0.0))
        assertEquals(listOf("Not on route"), texts(view))
        view.update(oax, glide(), formatter, course(onRoute = false, distanceToRoute = 40.0, covered = 0.0))
        assertEquals(listOf("130 ft", "to route"), texts(view))
        // a crossing 3 m ahead is announced as now, with its sign text below
        view.update(oax, glide(), formatter, course(onRoute = true, distanceToRoute = 0.0, covered = 97.0, crossingAt = 100.0))
        assertEquals(listOf("now", "Turn left"), texts(view))

        val notifier = NavigationNotifier(context)
        // Robolectric's notification manager keeps the posted notifications by id. Each update
        // posts under the same id, so it replaces the one before.
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notifier.onRouteCourseUpdated(course(onRoute = false, distanceToRoute = 40.0, covered = 0.0))
        val offRoute = notifications.getNotification(10)
        // Title and text are read through the standard extras keys of Notification.
        assertEquals("130 ft", offRoute.extras.getString("android.title"))
        assertEquals("Not on route", offRoute.extras.getString("android.text"))
        // a left turn shows the right turn's pictogram mirrored, not upside down
        notifier.onRouteCourseUpdated(course(onRoute = true, distanceToRoute = 0.0, covered = 0.0, crossingAt = 100.0))
        val icon = (notifications.getNotification(10).getLargeIcon().loadDrawable(context) as BitmapDrawable).bitmap
        val turn = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sign_turn)
        // Pixel x of the icon must equal pixel width−1−x of the same row of the turn sign, which
        // is a left–right mirror. The comparison reads the icon over the sign's whole size.
        assertTrue((0 until turn.width).all { x -> (0 until turn.height).all { y -> icon.getPixel(x, y) == turn.getPixel(turn.width - 1 - x, y) } })
        // the route ending at its destination replaces it, offering to go on recording or stop
        notifier.onRouteChanged(GeoJsonFeatureCollection.builder().build(), null, true)
        val ended = notifications.getNotification(10)
        assertEquals("Destination reached", ended.extras.getString("android.title"))
        assertEquals(listOf("Keep recording", "Stop recording"), ended.actions.map { it.title.toString() })
    }

    @Test
    fun challengePoisAreCheckedInWithinTheRadiusAndCountTowardsTheGoal() {
        // Two goal POIs, of which the progress already lists "far" as collected.
        val challenge = ObjectMappers.getSharedMapper().readValue("""
            {"id":"c1","title":"Summits","challengeParticipant":{"goal":{"collectingPois":[
              {"id":"near","type":"poi","point":{"latitude":47.0,"longitude":11.0}},
              {"id":"far","type":"poi","point":{"latitude":47.1,"longitude":11.0}}]},
             "progress":{"collectingPois":[{"id":"far"}]}}}""", Challenge::class.java)
        val goalFormatter = ChallengeGoalFormatter(context)
        assertFalse(goalFormatter.isCompleted(challenge))
        // One collected of two, so the goal is not completed.
        assertEquals("1 / 2", goalFormatter.formatChallenge(challenge))

        val events = ArrayList<String>()
        val tracker = ChallengeTracker.create(context)
        // The listener records the order of the tracking events. Only the stop comes from an
        // explicit call, so the single start has to come from setPois or the lookups.
        tracker.addListener(object : ChallengeTracker.ChallengeTrackerListener {
            override fun onStartTracking() { events.add("start") }
            override fun onStopTracking() { events.add("stop") }
        })
        tracker.setPois(challenge.challengeParticipant.goal.collectingPois)
        // 50 m from "near", 11 km from "far"
        assertEquals(listOf("near"), tracker.nearbyChallengeIds(ApiLocation(47.00045, 11.0)))
        assertEquals(emptyList<String>(), tracker.nearbyChallengeIds(ApiLocation(47.05, 11.0)))
        tracker.stop()
        assertEquals(listOf("start", "stop"), events)
    }

    @Test
    fun watchReadsTheSettingsAndTurnsSpeechOff() {
        // The watch link is set up first, because encoding and handing the change on go through
        // it.
        WearSync.initialize(context)
        val sync = PhoneSettingsSync()
        // encodeSettings returns JSON bytes, and !! makes a null result fail the test.
        val json = JSONObject(String(sync.encodeSettings(context)!!))
        assertEquals("phone_settings", json.getString("modelId"))
        // Speech is on before the watch asks: "1" means on and "0" means off.
        assertEquals("1", json.getString("tts"))

        var changes = 0
        sync.changeListener = { changes++ }
        // The handler keeps the response string, so the answer can be checked after handleRequest
        // returns.
        var answer: String? = null
        // The request payload "0" asks for speech off.
        sync.handleRequest(DataPackage("0".toByteArray()), context, object : RequestHandler {
            override fun sendResponse(request: DataPackage, response: StringPayload) { answer = response.string }
        })
        // the watch's request is applied to the recorder's settings, answered, and the change is sent on
        assertEquals("0", answer)
        assertFalse(TrackingSettings(context).isTtsEnabled())
        assertEquals("0", JSONObject(String(sync.encodeSettings(context)!!)).getString("tts"))
        // Exactly one change reaches the listener for the one request.
        assertEquals(1, changes)
        // the app's watch link holds the settings too: the change is encoded and handed to it
        assertTrue(ShadowLog.getLogsForTag("AppLogger").last().msg.endsWith("phone_settings " + String(sync.encodeSettings(context)!!)))
    }
}
