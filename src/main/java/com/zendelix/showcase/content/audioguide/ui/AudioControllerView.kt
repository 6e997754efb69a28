package com.zendelix.showcase.content.audioguide.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.material.tabs.TabLayout
import com.zendelix.framework.util.TextFormatUtils
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.audioguide.player.AudioAttributesProvider
import com.zendelix.showcase.content.audioguide.player.AudioGuideItems
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer.AudioGuidePlayerListener
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.R as NavR
import com.zendelix.showcase.R as WearR
import com.zendelix.showcase.R

class AudioControllerView @JvmOverloads constructor(
    val context: Context,
    val contentView: ConstraintLayout,
    private val playerType: PlayerType = PlayerType.REMOTE_AND_LOCAL,
    whiteIcons: Boolean = false,
    private val expandedDescription: Boolean = false,
) : View.OnAttachStateChangeListener, AudioGuidePlayerListener {

    enum class PlayerType(private val rawValue: Int) {
        /**
         * Plays only using the app's media session
         */
        REMOTE_ONLY(1),

        /**
         * Uses the app's media session if it plays one of this view's items, else a local player
         */
        REMOTE_AND_LOCAL(2),

        /**
         * Plays only using the local player
         */
        LOCAL_ONLY(3)
    }

    private val playerManager = AudioGuidePlayer.getInstance(context)

    private var titleView: TextView? = null
    private var mediaNameView: TextView? = null
    private var descriptionView: TextView? = null
    private var iconView: ImageView? = null

    private var viewPager: ViewPager? = null
    private var tabDotsLayout: TabLayout? = null

    private var playerControlView: PlayerControlView? = null

    private var ooiDetailed: OoiDetailed? = null

    private var exoPlayer: SimpleExoPlayer? = null

    private val mediaItems = ArrayList<MediaItem>()

    private var listener: AudioGuideListener? = null

    init {
        View.inflate(context, R.layout.audio_controller_view, contentView)

        titleView = contentView.findViewById(WearR.id.title)
        mediaNameView = contentView.findViewById(R.id.media_name)
        descriptionView = contentView.findViewById(R.id.media_description)
        iconView = contentView.findViewById(R.id.media_icon)
        viewPager = contentView.findViewById(R.id.audio_slider_view_pager)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Not interested
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Not interested
            }

            override fun onPageSelected(position: Int) {
                // Pager pages map one-to-one onto mediaItems (getCount() is mediaItems.size), so
                // the page index is also the player's window index.
                if (playerType == PlayerType.REMOTE_AND_LOCAL && exoPlayer != null) {
                    exoPlayer?.seekTo(position, C.TIME_UNSET)
                }
            }
        })

        tabDotsLayout = contentView.findViewById(R.id.tab_dots_layout)
        tabDotsLayout?.setupWithViewPager(viewPager, true)

        playerControlView = contentView.findViewById(R.id.audio_player_control_view)
        // A negative timeout keeps the controls visible permanently instead of auto-hiding.
        playerControlView?.showTimeoutMs = -1

        if (whiteIcons) {
            val white = ColorStateList.valueOf(ContextCompat.getColor(context, NavR.color.oa_white))
            val black = ColorStateList.valueOf(ContextCompat.getColor(context, NavR.color.oa_black))

            playerControlView?.let {
                it.findViewById<ImageButton?>(R.id.exo_play)?.setBackgroundResource(R.drawable.ic_circle_white)
                it.findViewById<ImageButton?>(R.id.exo_play)?.imageTintList = black
                it.findViewById<ImageButton?>(R.id.exo_pause)?.setBackgroundResource(R.drawable.ic_circle_white)
                it.findViewById<ImageButton?>(R.id.exo_pause)?.imageTintList = black

                it.findViewById<ImageButton?>(R.id.exo_next)?.imageTintList = white
                it.findViewById<ImageButton?>(R.id.exo_prev)?.imageTintList = white
                it.findViewById<TextView?>(R.id.exo_duration)?.setTextColor(ContextCompat.getColor(context, NavR.color.oa_white))

                it.findViewById<DefaultTimeBar?>(R.id.exo_progress)?.setPlayedColor(ContextCompat.getColor(context, NavR.color.oa_white))
                it.findViewById<DefaultTimeBar?>(R.id.exo_progress)?.setScrubberColor(ContextCompat.getColor(context, NavR.color.oa_white))
            }
            mediaNameView?.setTextColor(ContextCompat.getColor(context, NavR.color.oa_white))
            iconView?.imageTintList = white
        }

        // Stays hidden until items load (updateViews) or startPlayback() finds a session to show.
        contentView.visibility = View.GONE
        contentView.addOnAttachStateChangeListener(this)

        titleView?.visibility = if (playerType == PlayerType.REMOTE_ONLY) View.VISIBLE else View.GONE
        mediaNameView?.visibility = View.VISIBLE
        descriptionView?.visibility = View.VISIBLE
        iconView?.visibility = View.VISIBLE

        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            tabDotsLayout?.visibility = View.VISIBLE
            viewPager?.visibility = View.VISIBLE
        }
    }

    fun setListener(listener: AudioGuideListener) {
        this.listener = listener
    }

    fun setOoiDetailed(ooiDetailed: OoiDetailed) {
        // Only logs; the items are still loaded.
        if (playerType != PlayerType.REMOTE_AND_LOCAL) {
            Logger2.log("AudioGuideContent", "Must not be called for playerType != REMOTE_AND_LOCAL")
        }
        this.ooiDetailed = ooiDetailed
        val localImages = AudioGuideItems.getAudioImages(ooiDetailed)
        loadMediaItems(localImages)
    }

    fun setLocalImages(images: List<Image>?) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            Logger2.log("AudioGuideContent", "Must not be called for playerType != LOCAL_ONLY")
        }
        loadMediaItems(images)
    }

    private fun loadMediaItems(images: List<Image>?) {
        if (images.isNullOrEmpty()) {
            return
        }

        // Items arrive via callback; updateViews() and playback start only once it fires.
        AudioGuideItems.createMediaItems(images, context) { mediaItems ->
            addMediaItems(mediaItems)
        }
    }

    private fun addMediaItems(mediaItems: MutableList<MediaItem>) {
        // Appends rather than replaces, so loading items twice leaves duplicates in the list and
        // the player.
        this.mediaItems.addAll(mediaItems)
        updateViews()
    }

    private fun updateViews() {
        contentView.visibility = View.VISIBLE

        // The slider and dots only make sense with at least two items in REMOTE_AND_LOCAL mode.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && mediaItems.size > 1) {
            viewPager?.adapter = sliderAdapter
            sliderAdapter.notifyDataSetChanged()
        } else {
            viewPager?.visibility = View.GONE
            tabDotsLayout?.visibility = View.GONE
        }

        startPlayback()
    }

    fun playMedia(mediaId: String, playWhenReady: Boolean) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            // we only allow playing specific media in "LOCAL_ONLY" mode
            return
        }

        exoPlayer?.let {
            // Does nothing when no local player exists or the id is not among this view's items.
            val find = mediaItems.find { possibleMediaItem -> possibleMediaItem.mediaId == mediaId }
            if (find != null) {
                val indexOf = mediaItems.indexOf(find)
                // C.TIME_UNSET seeks to the item's default start position.
                it.seekTo(indexOf, C.TIME_UNSET)

                exoPlayer?.setPlayWhenReady(playWhenReady)
                mediaItems.find { mediaItem -> mediaItem.mediaId == mediaId }?.let { mediaItem ->
                    showMediaItem(mediaItem)
                }
            }
        }
    }

    // Updates the view to reflect the play state and loads the session if one is available
    private fun startPlayback(mediaId: String? = null) {
        val audioGuidePlayer = AudioGuidePlayer.getInstance(context)
        // LOCAL_ONLY never adopts the shared session and always builds its own player.
        if (audioGuidePlayer.isReady() && playerType != PlayerType.LOCAL_ONLY) { // There's either a local player running or the remote player is active, so show that session
            audioGuidePlayer.withPlayerListener(this)
            val currentItem = audioGuidePlayer.getCurrentItem()

            // If the mediaItems for this view do not contain the playing MediaItem create a local player
            if (currentItem?.mediaId.isNullOrEmpty() || !mediaItems.map { item -> item.mediaId }.contains(audioGuidePlayer.getCurrentItem()?.mediaId)) {
                when (playerType) {
                    PlayerType.REMOTE_ONLY -> {
                        // Keep only the remote player
                        releasePlayer()

                        // Restore the playback state of the remote player
                        restorePlayback(audioGuidePlayer.getCurrentItem()?.mediaId)
                    }

                    PlayerType.REMOTE_AND_LOCAL -> {
                        createPlayer(mediaId)
                    }

                    else -> {
                        createPlayer(mediaId)
                    }
                }
            } else {
                // Keep only the remote player
                releasePlayer()

                // Restore the playback state of the remote player
                restorePlayback(audioGuidePlayer.getCurrentItem()?.mediaId)
            }
        } else {
            when (playerType) {
                PlayerType.REMOTE_ONLY -> {
                    // No ready session means nothing to show yet. The listener is still registered
                    // so onPlayerUpdated() can reveal the view once the session starts.
                    contentView.visibility = View.GONE
                    audioGuidePlayer.withPlayerListener(this)
                }

                PlayerType.REMOTE_AND_LOCAL -> {
                    createPlayer(mediaId)
                }

                else -> {
                    createPlayer()
                }
            }
        }
    }

    // Restore the playback state from a session
    private fun restorePlayback(mediaId: String?) {
        val player = playerManager.player
        if (player != null) {
            // Setting null first forces the control view to rebind even when the session hands
            // back the same player instance it already shows.
            playerControlView?.player = null
            playerControlView?.player = player

            when (playerType) {
                PlayerType.REMOTE_ONLY -> {
                    // INDEX_UNSET means the session has no current item, so there is nothing to
                    // show.
                    if (player.currentWindowIndex == C.INDEX_UNSET || !playerManager.isReady()) { // hide player
                        contentView.visibility = View.GONE
                    } else {
                        val pair = playerManager.getMediaItemAndTitle(player.currentWindowIndex)
                        // On a null pair the view's visibility is left as it was.
                        if (pair != null) {
                            contentView.visibility = View.VISIBLE
                            showMediaItem(pair.first, pair.second)
                        }
                    }
                }

                PlayerType.REMOTE_AND_LOCAL -> {
                    val mediaItem = mediaItems.firstOrNull { mediaItem -> mediaItem.mediaId == mediaId }
                    showMediaItem(mediaItem)
                }

                // startPlayback() never calls this for LOCAL_ONLY.
                PlayerType.LOCAL_ONLY -> {}
            }
        }
    }

    // Creates a local player for the view's media items
    private fun createPlayer(mediaId: String? = null) {
        // With no items there is nothing to play, and mediaItems.first() below would throw on an
        // empty list.
        if (mediaItems.isEmpty()) {
            return
        }

        // An existing player that already holds every item is kept; otherwise releasePlayer()
        // leaves exoPlayer null and the block below builds a fresh player over the full item list.
        if (exoPlayer?.mediaItemCount != mediaItems.size) {
            releasePlayer()
        }

        if (exoPlayer == null) {
            val exoPlayerBuilder = SimpleExoPlayer.Builder(context)
            val player = exoPlayerBuilder.build()
            // true lets the player manage audio focus itself.
            player.setAudioAttributes(AudioAttributesProvider.getInstance(context).getAudioAttributes(), true)
            // Pauses when audio output becomes noisy, such as when headphones are unplugged.
            player.setHandleAudioBecomingNoisy(true)
            exoPlayer = player
            playerControlView?.player = player

            exoPlayer?.setMediaItems(mediaItems)
            exoPlayer?.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Reports the end of local playback to the shared manager so it no longer
                    // counts this player as active.
                    if (playbackState == Player.STATE_ENDED) {
                        applyPlayState(false)
                    }
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    listener?.audioMediaIdChanged(mediaItem?.mediaId)
                    showMediaItem(mediaItem)
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    // Errors are ignored
                }
            })

            playerControlView?.setControlDispatcher(
                @Suppress("DEPRECATION")
                object : DefaultControlDispatcher() {
                    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
                        if (playWhenReady) {
                            applyPlayState(true)
                            // Resets the local player and prepares it again before it plays
                            exoPlayer?.apply {
                                // Clears and re-prepares the local player before it plays, so
                                // playback after STATE_ENDED or a stop starts again.
                                stop()
                                prepare()
                            }
                        } else {
                            exoPlayer?.pause()
                        }
                        // The superclass still applies playWhenReady to the player; the branches
                        // above only add session bookkeeping.
                        return super.dispatchSetPlayWhenReady(player, playWhenReady)
                    }
                })

            val sessionManager = OAApplication.getSessionManager(context)

            if (sessionManager?.isLoggedIn() == true) {
                // Detailed player event logging only for logged-in sessions.
                exoPlayer?.addAnalyticsListener(EventLogger(null))
            }

            // Shows the requested item when it belongs to this view, otherwise falls back to the
            // first item.
            if (mediaId != null && mediaItems.map { item -> item.mediaId }.contains(mediaId)) {
                showMediaItem(mediaItems.find { mediaItem -> mediaItem.mediaId == mediaId })
                return
            }

            val firstItem = mediaItems.first()
            showMediaItem(firstItem)
        }
    }

    private val sliderAdapter = SliderAdapter()

    inner class SliderAdapter : PagerAdapter() {
        override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
            // Pages are empty placeholders; the pager only drives the dot indicator and seeking.
            val imageSlideLayout = ConstraintLayout(context)
            viewGroup.addView(imageSlideLayout)
            return imageSlideLayout
        }

        override fun destroyItem(viewGroup: ViewGroup, position: Int, someObject: Any) {
            viewGroup.removeView(someObject as View)
        }

        override fun getCount(): Int {
            return mediaItems.size
        }

        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            // Pages are matched by identity with the object returned from instantiateItem().
            return (view === someObject)
        }
    }

    private fun showMediaItem(mediaItem: MediaItem?, extraTitle: String? = null) {
        if (mediaItem == null) {
            return
        }

        // With extraTitle "A" and item title "B" this shows "A - B".
        mediaNameView?.text = if (extraTitle != null) "$extraTitle - ${mediaItem.mediaMetadata.title}" else mediaItem.mediaMetadata.title
        descriptionView?.apply {
            if (mediaItem.playbackProperties?.tag != null) {
                // A tag that is not a String reaches format() as null.
                val string = TextFormatUtils.format(mediaItem.playbackProperties?.tag as? String).toString()
                // Only widens the description; with expandedDescription false the layout's own
                // line limit and ellipsizing stay in effect.
                if (expandedDescription) {
                    maxLines = Int.MAX_VALUE
                    ellipsize = null
                }
                text = string
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        // Keeps the slider on the same index as the shown item. indexOf gives -1 if the item is
        // not in this view's list.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && exoPlayer != null) {
            val indexOf = mediaItems.indexOf(mediaItem)
            viewPager?.currentItem = indexOf
        }
    }

    private fun releasePlayer() {
        val player = exoPlayer
        if (player != null) {
            val wasActive = player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED
            // Stops playback before releasing the player; the control view is detached afterwards
            // so it no longer points at a released player.
            player.stop()
            exoPlayer?.release()
            exoPlayer = null
            playerControlView?.player = null
            if (wasActive) {
                applyPlayState(false)
            }
        }
    }

    private fun applyPlayState(shouldPlay: Boolean) {
        if (shouldPlay) {
            playerManager.onLocalPlaybackStarted()
        } else {
            playerManager.onLocalPlaybackEnded()
        }
    }

    // Player lifecycle callback
    override fun onPlayerUpdated(isPlaying: Boolean) {
        // Any session change re-decides between the remote session and a local player.
        startPlayback()
    }

    // Player lifecycle callback
    override fun onMediaItemChanged(mediaItem: MediaItem?, ooiDetailed: OoiDetailed?) {
        // Notifies the listener before startPlayback() re-decides which player this view shows.
        listener?.audioMediaIdChanged(mediaItem?.mediaId)
        startPlayback()
    }

    // Player lifecycle callback
    override fun onPlayerLoading(isLoading: Boolean) {
        // nop
    }

    override fun onViewAttachedToWindow(v: View) {
        startPlayback()
    }

    /**
     * Detaching drops the local player and the session listener; reattaching rebuilds them through
     * startPlayback().
     */
    override fun onViewDetachedFromWindow(v: View) {
        playerManager.removePlayerListener(this)
        releasePlayer()
    }

}
