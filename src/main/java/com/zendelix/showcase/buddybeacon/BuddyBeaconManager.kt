/*
 * A process-wide singleton that watches location updates and, while started, sends at most one
 * beacon per send interval through the SDK. After each send the SDK reports as done, it tells its
 * listeners the time of that send. The interval is read again from BuddyBeaconSettings on every
 * location, so a changed setting applies at the next update. start and stop only flip a flag;
 * nothing here subscribes to a location source.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.location.Location
import androidx.lifecycle.Observer
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import java.util.concurrent.TimeUnit

/**
 * Sends the user's position as a buddy beacon while it is started: at most one beacon per send
 * interval, from the locations it observes. One per process.
 */
class BuddyBeaconManager private constructor(private val context: Context) : Observer<Location> {

    interface BuddyBeaconListener {
        fun onBeaconSent(lastBeaconSent: Long)
    }

    private val listeners = mutableListOf<BuddyBeaconListener>()
    private var active = false
    /**
     * Time of the last send that was started, whether or not it succeeded, so a send that fails
     * still holds back the next one for a whole interval.
     */
    private var lastSendAttempt = 0L

    fun isActive(): Boolean = active

    fun start() {
        active = true
    }

    fun stop() {
        active = false
    }

    fun addListener(listener: BuddyBeaconListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: BuddyBeaconListener) {
        listeners.remove(listener)
    }

    override fun onChanged(value: Location) {
        val now = System.currentTimeMillis()

        // With the default interval of 5 minutes, a location 180000 ms after the last attempt is
        // dropped (180000 < 300000). The very first location passes because lastSendAttempt starts
        // at 0.
        if (!active || now - lastSendAttempt < TimeUnit.MINUTES.toMillis(BuddyBeaconSettings(context).sendInterval.toLong())) {
            return
        }
        lastSendAttempt = now

        OAX(context).buddyBeacon().sendBeacon(ApiLocation(value.latitude, value.longitude)).async { sent ->
            if (sent == true) {
                // Listeners get the time of the attempt, not of the answer. The list is copied, so
                // a listener may remove itself while it is being told.
                listeners.toList().forEach { it.onBeaconSent(now) }
            }
        }
    }

    companion object {
        private var instance: BuddyBeaconManager? = null

        /**
         * Only the application context is kept, so the singleton does not hold an activity alive.
         */
        @JvmStatic
        fun getInstance(context: Context): BuddyBeaconManager =
            instance ?: BuddyBeaconManager(context.applicationContext).also { instance = it }
    }
}
