/*
 * Runs track recording as a service that clients both bind to and start with intents, built around
 * one RouteCourseManager created in onCreate. onCreate registers this service and several helpers
 * as listeners on that manager, and onDestroy removes each registration the same way and releases
 * them. Notification buttons send a NotificationAction extra that onStartCommand maps to start,
 * pause, stop or restart. The manager's callbacks then drive the foreground notification, the
 * saved state and the map follow mode, and raise long-pause and power-saving alerts. Bound clients
 * reach the instance through LocalBinder and use methods that pass straight through to
 * TrackRecorder.
 */
package com.zendelix.showcase.trackrecorder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollector.CollectorState
import com.zendelix.datacollector.DataCollector.CollectorState.PAUSED
import com.zendelix.datacollector.DataCollector.CollectorState.STARTED
import com.zendelix.datacollector.DataCollector.CollectorState.STOPPED
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.datacollector.RouteCourseConfig
import com.zendelix.showcase.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.buddybeacon.BuddyBeaconController
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.content.challenges.tracking.ChallengeTrackingController
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.viewmodel.TrackRecordingData
import com.zendelix.showcase.framework.NotificationHelper
import com.zendelix.showcase.map.FollowMode
import com.zendelix.showcase.navigation.NavigationNotifier
import com.zendelix.showcase.navigation.TtsRouteCourseHandler
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction.PAUSE
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction.RETRIGGER_START
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction.START
import com.zendelix.showcase.trackrecorder.TrackRecorderService.NotificationAction.STOP
import java.util.concurrent.TimeUnit

class TrackRecorderService : LifecycleService(), DataCollector.CollectorListener {

    /**
     * Each value travels as a Serializable extra under "notification_action", and its ordinal
     * becomes the PendingIntent request code in builderForIntent.
     */
    enum class NotificationAction {
        START, PAUSE, STOP, RETRIGGER_START
    }

    /**
     * These lateinit fields are all assigned in onCreate, so any member that uses them throws
     * UninitializedPropertyAccessException if called before onCreate has run.
     */
    private lateinit var powerManager: PowerManager
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationCompat.Builder

    private lateinit var trackingSettings: TrackingSettings
    private lateinit var routeCourseManager: RouteCourseManager
    private lateinit var trackingCoordinator: TrackRecorder
    private lateinit var ttsRouteCourseHandler: TtsRouteCourseHandler
    private lateinit var notificationRouteCourseHandler: NavigationNotifier
    private lateinit var challengesPoiChecker: ChallengeTrackingController

    private val binder = LocalBinder()

    /**
     * Each flag stays true until its alert is posted and is set back to true once the alert's
     * condition ends, so the permission prompt appears once per episode rather than on every data
     * update.
     */
    private var stopAlertShown = true
    private var powerSaveAlertShown = true

    /**
     * Starts at FOLLOW and is changed with postValue, so a read of value just after a post can
     * still return the previous mode.
     */
    val followMode = MutableLiveData<FollowMode>().apply { value = FollowMode.FOLLOW }

    private val lastLocationData = MutableLiveData<Location>()

    /** The latest location fix of the data collector, for the map that follows the recording. */
    val lastLocation: LiveData<Location>
        get() = lastLocationData

    val routeState: CollectorState
        get() = routeCourseManager.state

    val isRouteActive: Boolean
        get() = routeCourseManager.isActive

    /**
     * Each read wraps the same manager in a new controller, so callers should not count on getting
     * the same instance twice.
     */
    val routeCourseController: RouteCourseController
        get() = RouteCourseController(routeCourseManager)

    /**
     * Hands back the service object itself, which only works for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): TrackRecorderService = this@TrackRecorderService
    }

    /**
     * super.onBind lets LifecycleService record the bind in its lifecycle before the local binder
     * is returned.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        notificationManager = NotificationManagerCompat.from(this)

        trackingSettings = TrackingSettings(this)
        // Recording always starts out stopped in a new manager, so a non-stopped value left over
        // from a process that ended without onDestroy would not match it.
        val savedState = trackingSettings.savedState
        if (savedState !== CollectorState.STOPPED) {
            // reset the saved state to stopped when the service starts
            trackingSettings.saveState(CollectorState.STOPPED)
        }

        // The intent carries no "notification_action" extra, so tapping the notification body
        // reaches onStartCommand and changes nothing.
        val notificationIntent = Intent(this, TrackRecorderService::class.java)
        val pendingIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // One builder is kept and reused for every state, and updateNotificationForState clears
        // its actions before adding the current button.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.outline_play_arrow_24)
            .setContentTitle(getString(R.string.notification_channel_tracking))
            .setContentIntent(pendingIntent)

        val appConfig = OAApplication.getSessionManager(this)

        // When the session manager is null, both simulation mode and eco mode fall back to false.
        routeCourseManager = RouteCourseManager(
                this,
                appConfig?.isSimulationMode() ?: false,
                appConfig?.isEcoMode() ?: false,
                RouteCourseConfig()
        )
        routeCourseManager.initialize()
        // Registering this service sends state, location and data callbacks to the overrides
        // below.
        routeCourseManager.registerListener(this)

        trackingCoordinator = TrackRecorder(application, routeCourseManager)


        ttsRouteCourseHandler = TtsRouteCourseHandler(this)
        ttsRouteCourseHandler.setUp()
        // The cast picks which registerListener overload runs, so the TTS handler is registered
        // twice, once under each interface, and onDestroy must unregister both.
        routeCourseManager.registerListener(ttsRouteCourseHandler as DataCollector.CollectorListener)
        routeCourseManager.registerListener(ttsRouteCourseHandler as RouteCourseManager.Listener)

        notificationRouteCourseHandler = NavigationNotifier(applicationContext)
        routeCourseManager.registerListener(notificationRouteCourseHandler as RouteCourseManager.Listener)

        challengesPoiChecker = ChallengeTrackingController.getInstance(applicationContext)
        routeCourseManager.registerListener(challengesPoiChecker as DataCollector.CollectorListener)

        // The callback stops any running recording.
        FragmentLauncher.requireLogin(this, {
            stopRecording()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister repeats a registration from onCreate with the same cast, so the overload
        // matches; the releases come after the listeners are detached.
        routeCourseManager.unregisterListener(this)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as DataCollector.CollectorListener)
        routeCourseManager.unregisterListener(ttsRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(notificationRouteCourseHandler as RouteCourseManager.Listener)
        routeCourseManager.unregisterListener(challengesPoiChecker as DataCollector.CollectorListener)
        challengesPoiChecker.release()
        routeCourseManager.release()
        trackingCoordinator.release()
        ttsRouteCourseHandler.shutdown()

        // onStateChanged may not run when the service is torn down, so the stored state is forced
        // to STOPPED here.
        if (trackingSettings.savedState !== CollectorState.STOPPED) {
            trackingSettings.saveState(CollectorState.STOPPED)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        if (intent != null && intent.hasExtra("notification_action")) {
            // The as? cast turns a missing value or a value of another type into null, which falls
            // through to the no-op branch.
            val notificationAction = intent.getSerializableExtra("notification_action") as? NotificationAction
            when (notificationAction) {
                START -> startRecording()
                PAUSE -> pauseRecording()
                STOP -> stopRecording()
                RETRIGGER_START -> restartRecording()
                null -> // nothing to do
                    Unit
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service by itself after it kills
        // the process.
        return START_NOT_STICKY
    }

    /**
     * Changes made to the shared builder only appear the next time updateNotificationForState
     * builds and posts it.
     */
    fun configureNotification(configure: (builder: NotificationCompat.Builder) -> Unit) {
        configure(notificationBuilder)
    }

    // notification ids: 10 tracking, 11 long pause alert, 12 power saving alert
    private fun updateNotificationForState(state: CollectorState) {
        when(state) {
            STARTED -> {
                // mActions is cleared directly so that the earlier start or pause button is gone
                // before the matching one is added.
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.notification_channel_tracking))
                notificationBuilder.addAction(builderForIntent(this, R.drawable.outline_pause_24, resources.getString(R.string.tourplanner_pause), PAUSE))
                // Resuming removes the long-pause alert, while the PAUSED branch leaves it alone.
                notificationManager.cancel(11)
                // Calling startForeground again with the same id 10 replaces the visible
                // notification in place.
                startForeground(10, notificationBuilder.build())
            }
            PAUSED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.tourplanner_paused))
                notificationBuilder.addAction(builderForIntent(this, R.drawable.outline_play_arrow_24, resources.getString(R.string.tourplanner_start), START))
                startForeground(10, notificationBuilder.build())
            }
            STOPPED -> {
                notificationManager.cancel(11)
                notificationManager.cancel(10)
                // Passing true also removes the notification; the power-saving alert, id 12, is
                // cleared in onDataUpdated instead.
                stopForeground(true)
            }
        }
    }

    fun resetCoordinator() {
        trackingCoordinator.clearTemplate()
    }

    fun startWithTemplate(templateMode: TrackRecorder.TemplateMode, templateId: String, isLocal: Boolean) {
        trackingCoordinator.startTemplate(templateMode, templateId, isLocal)
    }

    /**
     * Despite the getter-style name, each call runs TrackRecorder.startRecording and returns the
     * LiveData it produces.
     */
    fun getTrackSession(summary: String? = null, deleteLocalTemplate: Boolean = false): LiveData<TrackRecorder.RecordingState> {
        return trackingCoordinator.startRecording(summary, deleteLocalTemplate)
    }

    fun addImageToTrack(image: Image): Boolean {
        return trackingCoordinator.addImage(image)
    }

    fun getCurrentSegment(): Segment? {
        return trackingCoordinator.appendCurrentSegment()
    }

    fun addWaypoint(id: String, title: String, icon: WaypointIcon, note: String?) {
        trackingCoordinator.addWaypoint(id, title, icon, note)
    }

    fun removeWaypoint(id: String) {
        trackingCoordinator.removeWaypoint(id)
    }

    /**
     * Each read asks the coordinator again rather than caching its LiveData.
     */
    val trackStatistics: LiveData<TrackRecorder.EditTrackEvent>
        get() = trackingCoordinator.getEditTrackEvents()

    val trackStatus: LiveData<TrackRecordingData.LoadingState>
        get() = trackingCoordinator.getTemplateState()

    /**
     * The manager is started before the buddy beacon sync, while pause and stop stop the beacon
     * first.
     */
    fun startRecording() {
        routeCourseManager.start()
        startBuddyBeaconSync()
    }

    fun pauseRecording() {
        stopBuddyBeaconSync()
        routeCourseManager.pause()
    }

    fun stopRecording() {
        stopBuddyBeaconSync()
        routeCourseManager.stop()
    }

    /**
     * STOPPED returns at once; STARTED goes through pause then start; PAUSED goes straight to
     * start. A running recording is therefore cycled through PAUSED, which fires onStateChanged
     * twice.
     */
    fun restartRecording() {
        if (routeState === STOPPED)
            return

        if (routeState === STARTED)
            pauseRecording()

        startRecording()
    }

    /**
     * Listeners share the manager with the internal ones, so every add needs a matching remove
     * before the listener goes away.
     */
    fun addStateListener(listener: DataCollector.CollectorListener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeStateListener(listener: DataCollector.CollectorListener) {
        routeCourseManager.unregisterListener(listener)
    }

    fun addRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.registerListener(listener)
    }

    fun removeRouteListener(listener: RouteCourseManager.Listener) {
        routeCourseManager.unregisterListener(listener)
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Only the newest fix of a batch is posted, and an empty list posts nothing; postValue
        // lets this run off the main thread.
        locations.lastOrNull()?.let { lastLocationData.postValue(it) }
    }

    override fun onStateChanged(previous: CollectorState, current: CollectorState) {
        // The notification is updated before the state is saved, and the follow mode is adjusted
        // last.
        updateNotificationForState(current)

        trackingSettings.saveState(current)

        when(current) {
            // Only the heading and bearing variants swap; for example FOLLOW_WITH_HEADING becomes
            // FOLLOW_WITH_BEARING on pause or stop, and FOLLOW is left unchanged in every state.
            STARTED -> if (followMode.value == FollowMode.FOLLOW_WITH_BEARING) followMode.postValue(FollowMode.FOLLOW_WITH_HEADING)
            PAUSED -> if (followMode.value == FollowMode.FOLLOW_WITH_HEADING) followMode.postValue(FollowMode.FOLLOW_WITH_BEARING)
            STOPPED -> if (followMode.value == FollowMode.FOLLOW_WITH_HEADING) followMode.postValue(FollowMode.FOLLOW_WITH_BEARING)
        }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // remind the user of a recording that has been paused for a long time
        if (data.pausedSinceMilliseconds > TimeUnit.HOURS.toMillis(4L)) {
            // Request codes 1100 and 1101 keep the two alert PendingIntents apart.
            val pendingIntent = PendingIntent.getActivity(this, 1100, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                .setSmallIcon(R.drawable.outline_pause_24)
                .setContentTitle(resources.getString(R.string.alert_stop_tracking_title))
                .setContentText(resources.getString(R.string.alert_stop_tracking_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_stop_tracking_text)))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)

            // The permission prompt runs only on the first update past the threshold; later
            // updates repost id 11 silently because of setOnlyAlertOnce.
            if (stopAlertShown) {
                NotificationHelper.showNotificationPermission(applicationContext)
            }

            stopAlertShown = false

            notificationManager.notify(11, notificationBuilder.build())
        } else {
            stopAlertShown = true
        }

        // The power-saving alert only applies while recording, so any other state clears it and
        // re-arms its prompt.
        if (routeState !== STARTED) {
            notificationManager.cancel(12)
            powerSaveAlertShown = true
            return
        }

        // show power save warning
        if (powerManager.isPowerSaveMode) {
            // The ongoing, low-priority alert opens the battery saver screen and stays up until
            // power saving ends or recording leaves STARTED.
            val pendingIntent = PendingIntent.getActivity(this, 1101, IntentFactory.createBatterySaverIntent(this), PendingIntent.FLAG_UPDATE_CURRENT)
            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                .setSmallIcon(R.drawable.outline_battery_alert_24_red)
                .setContentTitle(resources.getString(R.string.alert_power_saving_head))
                .setContentText(resources.getString(R.string.alert_power_saving_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_power_saving_text)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)

            notificationManager.notify(12, notificationBuilder.build())

           if (powerSaveAlertShown) {
               NotificationHelper.showNotificationPermission(applicationContext)
           }

            powerSaveAlertShown = false
        } else {
            notificationManager.cancel(12)
            powerSaveAlertShown = true
        }
    }

    /**
     * GPS signal changes need no handling here.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // nothing to do
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // This speed-based choice can overwrite the mode set in onStateChanged: low speed gives
        // FOLLOW, otherwise FOLLOW_WITH_HEADING.
        followMode.postValue(if (isLowSpeed) FollowMode.FOLLOW else FollowMode.FOLLOW_WITH_HEADING)
    }

    fun finishRecording() {
        // The coordinator reloads its template rather than clearing it as resetCoordinator does.
        trackingCoordinator.reloadTemplate()
    }

    private fun startBuddyBeaconSync() {
        val settings = BuddyBeaconSettings(this)
        // isEnabled is read inside the callback, so it reflects the setting at the time
        // availability is reported, not at the time of the call.
        BuddyBeaconController.start(application) { isAvailable: Boolean ->
            if (isAvailable && settings.isEnabled) {
                val serviceIntent = Intent(this@TrackRecorderService, BuddyBeaconService::class.java)
                ContextCompat.startForegroundService(this@TrackRecorderService, serviceIntent)
            }
        }
    }

    private fun stopBuddyBeaconSync() {
        val settings = BuddyBeaconSettings(this)

        // Nothing is sent unless the beacon is both enabled and currently sending.
        if (!settings.isEnabled || !settings.isSending) {
            return
        }

        AppLogger.log("service stopped along with track recording")
        val serviceIntent = Intent(this@TrackRecorderService, BuddyBeaconService::class.java)
        // The stop request is delivered as an action on the same service intent, so
        // BuddyBeaconService receives it through its own start command.
        serviceIntent.action = "action_beacon_stop"
        ContextCompat.startForegroundService(this@TrackRecorderService, serviceIntent)
    }

    companion object {
        fun builderForIntent(context: Context, @DrawableRes iconResId: Int, title: String, action: NotificationAction): NotificationCompat.Action {
            val intent = Intent(context, TrackRecorderService::class.java).apply {
                putExtra("notification_action", action)
            }

            // Extras don't count when Android matches PendingIntents, so using the ordinal as
            // request code gives each action its own PendingIntent; FLAG_UPDATE_CURRENT refreshes
            // the extra if one already exists.
            val pendingIntent = PendingIntent.getService(context, action.ordinal, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(iconResId, title, pendingIntent)
        }
    }
}
