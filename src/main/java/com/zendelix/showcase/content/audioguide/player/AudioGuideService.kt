/*
 * Runs the audio guide as a foreground service driven by intent actions. The start action begins
 * playback through the AudioGuideFragment singleton, subscribes it to live data and posts a
 * notification, and the stop action undoes each of these steps and ends the service. An enabled
 * flag in AudioGuidePlayer2 records whether the guide should run: start sets it, stop and
 * onDestroy clear it, and a restart with no action resumes the guide only while it is still set.
 * Bound clients reach the service itself through the binder to read playback state and register
 * listeners.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.zendelix.livedata.LiveDataProvider
import com.zendelix.showcase.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.IntentFactory

/**
 * Foreground service that starts and stops the audio guide playback.
 */
class AudioGuideService : LifecycleService() {

    private lateinit var oax: OAX
    private lateinit var audioGuideSettings: AudioGuidePlayer2
    private lateinit var audioGuideManager: AudioGuideFragment

    private val binder = ServiceBinder()

    val isPlaying: Boolean
        get() = audioGuideManager.isPlaying()

    /**
     * Hands bound clients the enclosing service instance so they can call isPlaying and the
     * listener methods directly.
     */
    inner class ServiceBinder : Binder() {
        val service: AudioGuideService get() = this@AudioGuideService
    }

    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService needs this super call so its lifecycle dispatches the start event on
        // bind.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        oax = OAX(application)

        audioGuideSettings = AudioGuidePlayer2(this)
        audioGuideManager = AudioGuideFragment.getInstance(this)

    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the flag here means a later sticky restart with a null intent does not resume
        // the guide.
        if (audioGuideSettings.isEnabled()) {
            audioGuideSettings.setEnabled(false)
        }

        oax.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {

            "action_audio_guide_start" -> {
                startGuide()
            }

            "action_audio_guide_stop" -> {
                stopGuide()
            }

            null -> {
                // no action means the service was restarted by the system
                if (audioGuideSettings.isEnabled()) {
                    AppLogger.log("service re-started by android")
                    startGuide()
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which arrives
        // as a null intent in the branch above.
        return Service.START_STICKY
    }

    private fun startGuide() {
        // this starts the playback and the notification
        audioGuideManager.startPlayback()

        val provider = LiveDataProvider.get(this)
        // The service is the lifecycle owner here, so these observers also go away when the
        // service is destroyed.
        provider.observe(this, audioGuideManager)

        // Id 48563 is the same one the player's notification manager and stopGuide use, so all
        // three address one notification.
        startForeground(48563, buildNotification())

        if (!audioGuideSettings.isEnabled()) {
            audioGuideSettings.setEnabled(true)
        }
    }

    private fun stopGuide() {
        audioGuideManager.stopPlayback()

        val provider = LiveDataProvider.get(this)
        provider.removeObservers(this)

        NotificationManagerCompat.from(this).cancel(48563)
        // Passing true also removes the foreground notification before the service asks to stop
        // itself.
        stopForeground(true)
        stopSelf()

        if (audioGuideSettings.isEnabled()) {
            audioGuideSettings.setEnabled(false)
        }
    }

    fun addListener(listener: AudioGuideFragment.AudioGuidePlayerListener) {
        audioGuideManager.addListener(listener)
    }

    fun removeListener(listener: AudioGuideFragment.AudioGuidePlayerListener) {
        audioGuideManager.removeListener(listener)
    }

    private fun buildNotification(): Notification {
        val iconStatusTitle = getString(R.string.audio_guide_status_enabled)
        val builder = NotificationCompat.Builder(this, getString(R.string.notification_channel_audioguide_id))
        builder.setSmallIcon(com.zendelix.showcase.R.drawable.ic_headphones_black_16dp)
        builder.setContentTitle(getString(R.string.audio_guide))
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each build.
        val mainPendingIntent = PendingIntent.getActivity(this, 0, IntentFactory.createSearchIntent(this), PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(mainPendingIntent)
        builder.setContentText(iconStatusTitle)

        val stopText = getText(R.string.stop)
        val stopIntent = Intent(this, AudioGuideService::class.java).apply {
            action = "action_audio_guide_stop"
        }
        // The stop action string matches the one onStartCommand checks, so this button leads back
        // into stopGuide.
        builder.addAction(R.drawable.ic_cancel, stopText, PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        return builder.build()
    }

    companion object {
        /**
         * Builds the stop button for the player notification's custom action; it sends the same
         * stop intent to this service.
         */
        fun createStopAction(context: Context, icon: Int, title: String): NotificationCompat.Action {
            val intent = Intent(context, AudioGuideService::class.java)
            intent.action = "action_audio_guide_stop"
            val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(icon, title, pendingIntent)
        }
    }
}
