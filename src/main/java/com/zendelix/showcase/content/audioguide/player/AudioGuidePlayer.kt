package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger
import com.zendelix.framework.util.SingletonHolderBase
import com.zendelix.showcase.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication

/**
 * Created once per process through the companion SingletonHolderBase. Call initialize before the
 * playback methods; until then they do nothing.
 */
class AudioGuidePlayer private constructor(val context: Context) {

    var player: SimpleExoPlayer? = null
        private set
    private var concatenatingMediaSource: ConcatenatingMediaSource? = null
    private var playerNotificationManager: PlayerNotificationManager? = null

    // MediaSession
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null

    // created lazily, only needed once media sources are built
    private val dataSourceFactory: DefaultDataSourceFactory by lazy {
        val userAgent = OAX.userAgent(context)
        DefaultDataSourceFactory(context, userAgent)
    }

    // The constructed [AudioAttributes] instance
    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    /**
     * Initialize the audio player.
     *
     * @param playerListener The listener for the audio player.
     * @param listener The media description adapter for the notification manager.
     */
    fun initialize(playerListener: Player.EventListener?, listener: PlayerNotificationManager.MediaDescriptionAdapter?) {
        val audioGuideManager = AudioGuideFragment.getInstance(context)

        // The player, media session and source are built only once. Later calls only add a
        // notification manager and an analytics listener.
        if (player == null) {
            val audioPlayer = SimpleExoPlayer.Builder(context).build().also {
                // audio focus and audio becoming noisy
                it.setAudioAttributes(audioAttributes, true)
                it.setHandleAudioBecomingNoisy(true)
                playerListener?.let(it::addListener)
                it.addListener(playerEvents)
            }

            player = audioPlayer

            // media session and connector
            if (mediaSession == null) {
                val mediaSession = MediaSessionCompat(context, context.packageName)

                // actions for the media session
                if (mediaSessionConnector == null) {
                    // A connector is created only together with a new session. The connector links
                    // player state and queue navigation to that session.
                    val mediaSessionConnector = MediaSessionConnector(mediaSession).also {
                        it.setPlayer(audioPlayer)
                        it.setQueueNavigator(AudioGuideMediaSessionCallback(audioGuideManager, mediaSession))
                        mediaSession.isActive = true
                    }
                    this.mediaSessionConnector = mediaSessionConnector
                }
                this.mediaSession = mediaSession
            }

            // the concat source holds all files that should be played
            if (concatenatingMediaSource == null) {
                concatenatingMediaSource = ConcatenatingMediaSource()
            }
        }

        if (listener != null) {
            setupNotificationManager(listener)
        }

        // log player events when enabled in the app configuration
        val app = OAApplication.getInstance(context)
        if (app != null && app.isAudioGuideEnabled()) {
            player?.addAnalyticsListener(EventLogger(null))
        }

    }

    private fun setupNotificationManager(listener: PlayerNotificationManager.MediaDescriptionAdapter) {
        if (playerNotificationManager == null) {
            // This is the notification channel id. It must equal the one used by the service
            // notification.
            val customActions = context.getString(R.string.notification_channel_audioguide_id)
            playerNotificationManager = PlayerNotificationManager(
                context, customActions, 48563, listener, NotificationActionProvider()
            ).apply {
                // Non-positive increments disable fast forward and rewind, so the notification
                // shows no such buttons.
                setControlDispatcher(DefaultControlDispatcher(-1L, -1L))
                setPlayer(player)
                setSmallIcon(com.zendelix.showcase.R.drawable.ic_headphones_black_16dp)

                mediaSession?.let {
                    setMediaSessionToken(it.sessionToken)
                }
            }
        }
    }

    /**
     * Release the player and its controls for the player.
     */
    fun release() {
        // The session is deactivated and the notification detached before the player is released.
        // After release, initialize rebuilds everything.
        mediaSession?.let {
            it.isActive = false
            it.release()
        }
        mediaSession = null

        mediaSessionConnector = null

        playerNotificationManager?.setPlayer(null)
        playerNotificationManager = null

        player?.release()
        player = null

        concatenatingMediaSource?.clear()
        concatenatingMediaSource = null
    }

    // player controls

    /**
     * Pause the audio guide.
     */
    fun pause() {
        player?.playWhenReady = false
    }

    /**
     * Start the audio guide.
     */
    fun play() {
        player?.playWhenReady = true
    }

    /**
     * Set the file list and start playing.
     */
    fun setPlaylist(list: List<MediaItem>) {

        // replace the old playlist with the new source
        concatenatingMediaSource?.clear()
        concatenatingMediaSource?.addMediaSources(createMediaSources(list, dataSourceFactory))

        concatenatingMediaSource?.let {
            player?.prepare(it)
            player?.playWhenReady = true
            player?.prepare()
        }
    }

    /**
     * Add audio source files to the current playlist.
     *
     * @param index The playlist index to seek to if the playlist has ended.
     * @param list List of the files to add.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setPlaylistAndSeek(index: Int, list: List<MediaItem>) {

        if (player?.playbackState == Player.STATE_ENDED) {
            // the playlist has ended, so seek once the new sources were added
            val seek = Runnable {
                try {
                    // C.TIME_UNSET starts the item at its default position. An index outside the
                    // playlist throws, and the exception is only printed.
                    player?.seekTo(index, C.TIME_UNSET)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            concatenatingMediaSource?.addMediaSources(createMediaSources(list, dataSourceFactory), Handler(), seek)
        } else {
            // If playback has not ended, the new items are only queued and the current position is
            // kept.
            concatenatingMediaSource?.addMediaSources(createMediaSources(list, dataSourceFactory))
        }
    }

    /**
     * Told about the guide's playback: playing or not, the item that plays, loading.
     */
    interface AudioGuidePlayerListener {
        fun onPlayerUpdated(isPlaying: Boolean)

        fun onMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?)

        fun onPlayerLoading(isLoading: Boolean)
    }

    private val playerListeners = mutableListOf<AudioGuidePlayerListener>()

    // set while the guide waits for a view's own player to finish
    private var pausedForLocalPlayback = false

    private val playerEvents = object : Player.EventListener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playerListeners.toList().forEach { it.onPlayerUpdated(isPlaying) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            playerListeners.toList().forEach { it.onMediaItemChanged(mediaItem, null) }
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            playerListeners.toList().forEach { it.onPlayerLoading(isLoading) }
        }
    }

    /**
     * The guide has a playlist to play.
     */
    fun isReady(): Boolean = (player?.mediaItemCount ?: 0) > 0

    fun withPlayerListener(listener: AudioGuidePlayerListener) {
        if (!playerListeners.contains(listener)) {
            playerListeners.add(listener)
        }
    }

    fun removePlayerListener(listener: AudioGuidePlayerListener) {
        playerListeners.remove(listener)
    }

    fun getCurrentItem(): MediaItem? = player?.currentMediaItem

    /**
     * The playlist item at the index with its place in the playlist ("2/5"); null outside the
     * playlist.
     */
    fun getMediaItemAndTitle(index: Int): Pair<MediaItem, String>? {
        val player = player ?: return null
        if (index < 0 || index >= player.mediaItemCount) {
            return null
        }
        return Pair(player.getMediaItemAt(index), "${index + 1}/${player.mediaItemCount}")
    }

    /**
     * A view plays an audio with its own player: the guide pauses meanwhile.
     */
    fun onLocalPlaybackStarted() {
        if (player?.playWhenReady == true) {
            pausedForLocalPlayback = true
            pause()
        }
    }

    /**
     * The view's own player is done: the guide goes on if it was paused for it.
     */
    fun onLocalPlaybackEnded() {
        if (pausedForLocalPlayback) {
            pausedForLocalPlayback = false
            play()
        }
    }

    private fun createMediaSources(list: List<MediaItem>, dataSourceFactory: DefaultDataSourceFactory): List<MediaSource> =
        list.map { ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(it) }

    private inner class NotificationActionProvider : PlayerNotificationManager.CustomActionReceiver {

        override fun createCustomActions(context: Context, instanceId: Int): MutableMap<String, NotificationCompat.Action> {
            val action = AudioGuideService.createStopAction(context, R.drawable.ic_cancel, context.getString(R.string.stop))
            return HashMap<String, NotificationCompat.Action>().apply {
                // we want to stop the audio guide with pressing the notification close button
                put("action_audio_guide_stop", action)
            }
        }

        override fun getCustomActions(player: Player): MutableList<String> {
            return mutableListOf<String>().apply {
                // we want to stop the audio guide with pressing the notification close button
                add("action_audio_guide_stop")
            }
        }

        /**
         * The stop action's PendingIntent goes straight to AudioGuideService, so nothing needs to
         * happen here.
         */
        override fun onCustomAction(player: Player, action: String, intent: Intent) {
        }
    }

    companion object : SingletonHolderBase<AudioGuidePlayer, Context>(::AudioGuidePlayer)
}
