/*
 * Runs the buddy beacon as a sticky foreground service, controlled by start and stop intent
 * actions. Starting it starts BuddyBeaconManager, feeds it device locations through
 * LocationLiveData with this service as lifecycle owner, and shows a notification. Each
 * onBeaconSent callback saves the send time in BuddyBeaconSettings and rewrites that notification.
 * When a sending duration is set, an exact alarm later delivers ACTION_BEACON_STOP back to this
 * service. The isSending flag is kept so that a system restart with a null intent can resume
 * sending. Logout, the stop action and the alarm all end in stopBeacon.
 */
package com.zendelix.showcase.buddybeacon

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.zendelix.location.LocationLiveData
import com.zendelix.showcase.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.architecture.observeLogout
import com.zendelix.text.TextBuilder
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class BuddyBeaconService : LifecycleService(), BuddyBeaconManager.BuddyBeaconListener {

    private lateinit var oa: OAX
    private val binder = LocalBinder()

    private lateinit var buddyBeaconSettings: BuddyBeaconSettings
    private lateinit var buddyBeaconManager: BuddyBeaconManager
    /**
     * Holds the scheduled stop so cancelAlarm can withdraw it. It is null when no stop is pending.
     */
    private var alarmIntent: PendingIntent? = null

    val isBeaconActive: Boolean
        get() = buddyBeaconManager.isActive()

    /**
     * The same listener instance is passed to register and to unregister, so that the unregister
     * call matches.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, s -> onPreferenceChanged(preferences, s) }

    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService needs its onBind called to drive its lifecycle events.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        oa = OAX(application)

        BuddyBeaconSettings.register(this, preferenceListener)

        buddyBeaconSettings = BuddyBeaconSettings(this)
        buddyBeaconManager = BuddyBeaconManager.getInstance(this).apply {
            this.addListener(this@BuddyBeaconService)
        }

        // A logout stops sending while the service is running.
        this.observeLogout {
            AppLogger.info("service stopped user logged out")
            stopBeacon()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        buddyBeaconManager.removeListener(this)

        // The stored state is cleared whenever the service is destroyed, so a later start begins
        // with the "not sent" text.
        if (buddyBeaconSettings.isSending) {
            buddyBeaconSettings.isSending = false
        }
        buddyBeaconSettings.lastBeaconSentTime = 0L

        BuddyBeaconSettings.unregister(this, preferenceListener)

        oa.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            ACTION_BEACON_START -> startBeacon()

            ACTION_BEACON_STOP -> stopBeacon()

            // START_STICKY lets the system restart the service with a null intent. Sending resumes
            // only if it was active before.
            null -> {
                // Without an intent the service has been re-started by the system while still sending.
                if (buddyBeaconSettings.isSending) {
                    AppLogger.info("service re-started by android")
                    startBeacon()
                }
            }
        }

        return Service.START_STICKY
    }

    private fun startBeacon() {
        val hours = buddyBeaconSettings.durationUntilInterval
        // A duration of zero or less means there is no automatic stop.
        if (hours > 0) {
            scheduleStop(hours)
        }

        buddyBeaconManager.start()

        LocationLiveData.getInstance(this).apply {
            // Locations are delivered to the manager only while this service's lifecycle is
            // active. stopBeacon removes the observer again.
            this.observe(this@BuddyBeaconService, buddyBeaconManager)
        }

        // Passing 0 builds the notification with the "not sent" message.
        startForeground(NOTIFICATION_ID, buildNotification(0L))

        if (!buddyBeaconSettings.isSending) {
            buddyBeaconSettings.isSending = true
        }
    }

    private fun stopBeacon() {
        // The order is: stop the manager and the location feed, cancel any pending stop alarm,
        // remove the notification, and then end the service.
        buddyBeaconManager.stop()

        LocationLiveData.getInstance(this).removeObservers(this)

        cancelAlarm()
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        stopForeground(true)
        stopSelf()

        if (buddyBeaconSettings.isSending) {
            buddyBeaconSettings.isSending = false
        }
    }

    /**
     * @param lastBeaconSentTime time of the last sent beacon, 0 if none has been sent
     */
    private fun buildNotification(lastBeaconSentTime: Long): Notification {
        val context = this
        val dateFormat = android.text.format.DateFormat.getTimeFormat(context)

        val alertMsgNotSent = getString(R.string.buddybeacon_alert_message_not_sent)
        var content = alertMsgNotSent
        // A positive time is formatted in the device's time format and appended to the "last seen"
        // text.
        if (lastBeaconSentTime > 0L) {
            val lastBeaconSentTxt = dateFormat.format(Date(lastBeaconSentTime))

            content =
                TextBuilder.from(
                    context,
                    R.string.buddybeacon_alert_message_last_seen
                )
                    .append(
                        lastBeaconSentTxt
                    )
                    .build()
        }

        val notification = NotificationCompat.Builder(
            context,
            getString(R.string.notification_channel_buddybeacon_id)
        )
                .setSmallIcon(com.zendelix.showcase.R.drawable.ic_buddybeacon_24dp)
                .setContentTitle(getString(R.string.buddybeacon_heading))
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        IntentFactory.createMenuItemIntent(context, "search"),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setContentText(content)
        // The stop button sends ACTION_BEACON_STOP to this service, the same request that
        // scheduleStop uses for its alarm.
        if (!buddyBeaconSettings.isStopHidden) {
            notification
                    .addAction(
                        R.drawable.ic_clear_24dp,
                        getText(R.string.stop),
                        PendingIntent.getService(
                            context,
                            0,
                            Intent(context, BuddyBeaconService::class.java)
                                .setAction(ACTION_BEACON_STOP),
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
        }

        return notification.build()
    }

    /**
     * The notification is replaced in place, because it uses the same NOTIFICATION_ID as
     * startForeground.
     */
    fun updateNotification(lastBeaconSent: Long) {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(NOTIFICATION_ID, buildNotification(lastBeaconSent))
    }

    fun scheduleStop(hours: Int) {
        val calendar = Calendar.getInstance()
        // For 2 hours the alarm fires at now plus 7,200,000 ms.
        calendar.timeInMillis = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours.toLong())
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on each call, so a
        // new schedule replaces the alarm set earlier.
        alarmIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, BuddyBeaconService::class.java).apply { this.action = ACTION_BEACON_STOP },
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, alarmIntent)
        } else {
            // From API 23 this variant also fires while the device is idle in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, alarmIntent)
        }
    }

    fun cancelAlarm() {
        val alarmManager: AlarmManager
        // This does nothing when no stop has been scheduled.
        if (alarmIntent != null) {
            alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent)
            alarmIntent = null
        }
    }

    /**
     * Lets clients bound in the same process call the service directly, for example to read
     * isBeaconActive.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BuddyBeaconService {
            return this@BuddyBeaconService
        }
    }

    /**
     * Called by BuddyBeaconManager after each beacon is sent.
     */
    override fun onBeaconSent(lastBeaconSent: Long) {
        buddyBeaconSettings.lastBeaconSentTime = lastBeaconSent
        updateNotification(lastBeaconSent)
    }

    private fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == null) return

        when (key) {
            // A changed duration reschedules the stop, counted from now and not from the start of
            // sending. A value of zero or less leaves any existing alarm in place.
            KEY_DURATION_UNTIL_INTERVAL -> {
                val hours = buddyBeaconSettings.durationUntilInterval
                if (hours > 0) {
                    scheduleStop(hours)
                }
            }
        }
    }

    companion object {
        const val NOTIFICATION_ID = 29420

        const val ACTION_BEACON_START = "action_beacon_start"

        const val ACTION_BEACON_STOP = "action_beacon_stop"

        private const val KEY_DURATION_UNTIL_INTERVAL = "buddybeacon_pref_sending_duration_until_interval"
    }
}
