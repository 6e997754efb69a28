/*
 * Mirrors route-guidance progress into a single system notification on the tracking channel,
 * acting as a RouteCourseManager listener. Each course update rewrites one long-lived builder with
 * either the distance and sign for the next crossing or, when off the route, the distance back to
 * it, then reposts it. When a route ends, a separate one-off notification with proceed and stop
 * actions is posted under the same id, so it replaces the guidance notification. Both callbacks do
 * nothing while NavigationAvailability reports navigation as unavailable.
 */
package com.zendelix.showcase.navigation

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.NavigationUtils
import com.zendelix.showcase.R
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.trackrecorder.TrackRecorderService

class NavigationNotifier(applicationContext: Context) : RouteCourseManager.Listener {

    private val appContext: Context = applicationContext
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(applicationContext)

    /**
     * Built once and reused for every course update, so title, text and large icon persist between
     * posts. Each branch of onRouteCourseUpdated therefore sets all three to keep stale values
     * from an earlier state from showing. The pause action and the tap target are fixed here and
     * never change.
     */
    private val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_compass)
            .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
            .setContentIntent(
                    PendingIntent.getActivity(
                            applicationContext, 0,
                            IntentFactory.createMenuItemIntent(applicationContext, "track_recorder"),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            )
            .addAction(
                    TrackRecorderService.builderForIntent(
                            applicationContext, R.drawable.ic_touchapp,
                            applicationContext.getString(R.string.tourplanner_pause),
                            TrackRecorderService.NotificationAction.PAUSE
                    )
            )

    private val distanceFormatter: OoiFormatter = OoiFormatter.create(applicationContext)

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationAvailability.isAvailable(appContext)) {
            return
        }

        // Only the transition from an active route to none counts as an end; starting a route or
        // swapping one route for another posts nothing here.
        if (oldRoute != null && newRoute == null) {
            // The analytics event needs both a reached destination and an application-level
            // context; a plain route cancellation is not tracked.
            if (destinationReached && appContext is Application) {
                AnalyticsTracker.onDestinationReached()
            }

            // A fresh builder keeps the end notification free of the course builder's large icon
            // and pause action. It offers proceed, which sends RETRIGGER_START, and stop instead.
            val builder = NotificationCompat.Builder(appContext, appContext.getString(R.string.notification_channel_tracking_id))
                    .setSmallIcon(R.drawable.ic_compass)
                    .setContentTitle(if (destinationReached) appContext.getString(NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID) else appContext.getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                    .setContentText(appContext.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                    .setContentIntent(
                            PendingIntent.getActivity(
                                    appContext, 0,
                                    IntentFactory.createMenuItemIntent(appContext, "track_recorder"),
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            )
                    )
                    .addAction(TrackRecorderService.builderForIntent(appContext, R.drawable.ic_compass, appContext.getString(NavigationUtils.PROCEED_TEXT_RES_ID), TrackRecorderService.NotificationAction.RETRIGGER_START))
                    .addAction(TrackRecorderService.builderForIntent(appContext, R.drawable.ic_stop_24dp, appContext.getString(NavigationUtils.STOP_TEXT_RES_ID), TrackRecorderService.NotificationAction.STOP))
            // Uses the same id as the course updates, so this replaces the running guidance
            // notification instead of adding a second one.
            notificationManager.notify(10, builder.build())
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!NavigationAvailability.isAvailable(appContext)) {
            return
        }

        if (routeCourse.onRoute) {
            val crossing = routeCourse.nextCrossing(OutputChannel.UI)
            // Without a next crossing, show the remaining distance to the destination
            val announcement = crossing?.crossing?.announcement
            val sign = announcement?.sign
            // With no upcoming crossing, the remaining route distance is shown instead. For
            // example, a null crossing and a remainingDistance of 800 produce a title formatted
            // from 800.0.
            val distanceToCrossing = (crossing?.distance ?: routeCourse.remainingDistance).toDouble()
            notificationBuilder.setContentTitle(NavigationUtils.formatDistance(distanceFormatter, distanceToCrossing))
            // An empty string clears text left over from a previous sign.
            notificationBuilder.setContentText(sign?.text ?: "")
            val drawable = NavigationUtils.drawableForSign(sign)
            // A resource id of 0 means no drawable exists for this sign.
            if (drawable != 0) {
                var largeIcon = BitmapFactory.decodeResource(appContext.resources, drawable)
                if (NavigationUtils.shouldFlipSign(sign)) {
                    largeIcon = ViewUtils.flipVertical(largeIcon)
                }
                if (LayoutHelper.isDarkMode(appContext)) {
                    largeIcon = ViewUtils.tintBitmap(largeIcon, ContextCompat.getColor(appContext, R.color.oa_white))
                }
                notificationBuilder.setLargeIcon(largeIcon)
            } else {
                // The cast selects the Bitmap overload of setLargeIcon and removes any icon from
                // an earlier crossing.
                notificationBuilder.setLargeIcon(null as Bitmap?)
            }
        } else {
            // Off route, the title becomes the distance from the current position back to the
            // route.
            notificationBuilder.setContentTitle(NavigationUtils.formatDistance(distanceFormatter, routeCourse.locationMatch.distanceToRoute))
            notificationBuilder.setContentText(appContext.getString(com.zendelix.showcase.R.string.nav_dashboard_notonroute))
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.resources, com.zendelix.showcase.R.drawable.ic_clear_24dp))
        }

        // Posting with the same id updates the existing notification in place.
        notificationManager.notify(10, notificationBuilder.build())
    }
}
