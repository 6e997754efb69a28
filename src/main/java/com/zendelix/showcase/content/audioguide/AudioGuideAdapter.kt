/*
 * Lists audio-guide points of interest as rows in a RecyclerView, each row being a snippet view
 * with an overlay icon on top. The adapter builds one kind of row view and binds each OoiDetailed
 * through the view holder into that view. Taps on the overlay go to a single item click listener,
 * while taps elsewhere on the snippet open its detail screen. While attached to a window, each row
 * listens to the shared audio guide player and switches its overlay between the play and
 * headphones icons.
 */
package com.zendelix.showcase.content.audioguide

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.OoiDetailedBinder
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.audioguide.player.AudioGuideFragment
import com.zendelix.showcase.content.audioguide.player.AudioGuideItems
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

class AudioGuideAdapter(
    val fragment: NearbyAudioGuideFragment
) : SelectableListAdapter<OoiDetailed>(fragment, null) {

  interface OnItemClickListener {
    fun onItemClick(ooiDetailed: OoiDetailed)
  }

  interface OnImageClickListener {
    fun onImageClick(ooiDetailed: OoiDetailed)
  }

  /**
   * Receives overlay taps from every row; it stays null until setContentComparator is called, and
   * until then those taps do nothing.
   */
  private var itemClickListener: OnItemClickListener? = null

  fun setContentComparator(itemClickListener: OnItemClickListener) {
    this.itemClickListener = itemClickListener
  }

  /**
   * Every item maps to the same view type, so all rows share one pool of recyclable views.
   */
  override fun getContentViewType(ooiDetailed: OoiDetailed): Int {

    return 0
  }

  override fun createContentViewHolder(
      parent: ViewGroup,
      viewType: Int
  ): RecyclerView.ViewHolder {

    // The row is built in code rather than inflated from a layout, so it sets its own layout
    // params in its init block.
    val view = AudioGuideItemView(parent.context)

    return AudioGuideViewHolder(view)
  }

  override fun bindContentViewHolder(
      ooiDetailed: OoiDetailed,
      holder: RecyclerView.ViewHolder
  ) {

    if (holder is AudioGuideViewHolder) {
      holder.bind(oax, OAGlide.with(fragment), helper, ooiDetailed)
      // The forwarding listener reads itemClickListener only when the tap happens, so a listener
      // set after binding still receives taps from rows already on screen.
      holder.setOnImageClickListener(object : OnImageClickListener {
        override fun onImageClick(ooiDetailed: OoiDetailed) {
          itemClickListener?.onItemClick(ooiDetailed)
        }
      })
    }
  }

  /**
   * Only passes calls through to the AudioGuideItemView it wraps; the casts rely on
   * createContentViewHolder always passing that view type.
   */
  class AudioGuideViewHolder(itemView: AudioGuideItemView) :
          RecyclerView.ViewHolder(itemView), OoiDetailedBinder {

    override fun bind(
        oax: OAX?,
        glideRequests: GlideRequests?,
        helper: OoiFormatter?,
        ooiDetailed: OoiDetailed
    ) {

      with(itemView as AudioGuideItemView) {
        bind(oax, glideRequests, helper, ooiDetailed)
      }
    }

    fun setOnImageClickListener(clickListener: OnImageClickListener) {
      (itemView as AudioGuideItemView).setOnImageClickListener(clickListener)
    }
  }

  /**
   * Declared inner because a snippet tap needs the adapter's fragment to navigate to the detail
   * screen.
   */
  inner class AudioGuideItemView(context: Context, attributeSet: AttributeSet? = null) :
          ConstraintLayout(context, attributeSet),
          OoiDetailedBinder,
          AudioGuideFragment.AudioGuidePlayerListener {

    private var snippetView: OoiSnippetView? = null
    private var overlayImage: ImageView? = null
    private var currentItem: OoiDetailed? = null

    private var imageClickListener: OnImageClickListener? = null

    init {
      layoutParams = ConstraintLayout.LayoutParams(
          ConstraintLayout.LayoutParams.MATCH_PARENT,
          ConstraintLayout.LayoutParams.WRAP_CONTENT
      )

      // The snippet view must be added before the findViewById lookup below, since image_overlay
      // is searched for inside it.
      snippetView = OoiSnippetView(context, 2)
      addView(snippetView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      snippetView?.let { ViewUtils.makeClickable(it) }

      val padding = DisplayUtils.dpToPx(context, 6f)
      setPadding(0, padding, 0, DisplayUtils.dpToPx(context, 6f))

      overlayImage = snippetView?.findViewById(R.id.image_overlay)
      // Turns the overlay into a translucent black, always-visible, clickable play button. Being
      // clickable keeps its taps separate from the snippet's detail navigation.
      overlayImage?.run {
        setBackgroundColor(
            ColorUtils.withAlpha(
                115,
                ContextCompat.getColor(
                    context,
                    com.zendelix.showcase.R.color.oa_black
                )
            )
        )
        setImageResource(R.drawable.ic_media_play_white_16dp)
        visibility = VISIBLE
        isClickable = true
        isFocusable = true
      }
    }

    override fun bind(
        oax: OAX?,
        glideRequests: GlideRequests?,
        helper: OoiFormatter?,
        ooiDetailed: OoiDetailed
    ) {
      currentItem = ooiDetailed
      // oax, glideRequests and helper must all be non-null here, or the !! operator throws.
      snippetView?.bind(oax!!, glideRequests!!, helper!!, ooiDetailed)
      // Recycled views show the icon for the new item at once, without waiting for the next player
      // callback.
      updatePlayIcon()

      overlayImage?.setOnClickListener {
        imageClickListener?.onImageClick(ooiDetailed)
      }

      snippetView?.setOnClickListener {
        NavigationActions.showSnippetDetail(fragment, ooiDetailed, null)
      }
    }

    fun setOnImageClickListener(clickListener: OnImageClickListener) {
      imageClickListener = clickListener
    }

    private fun updateIcon(isPlaying: Boolean) {
      val imageResource = if (isPlaying) {
        R.drawable.ic_headphones_white_16dp
      } else {
        R.drawable.ic_media_play_white_16dp
      }
      overlayImage?.setImageResource(imageResource)
    }

    // Shows the headphones icon when this item is the one loaded in the player
    private fun updatePlayIcon() {
      val player = AudioGuideFragment.getInstance(context)
      val sourceTag = player.currentItem
      currentItem?.let { item ->
        if (sourceTag != null && AudioGuideItems.getAudioImages(item)?.any { it.id == sourceTag.mediaId } == true) {
          updateIcon(true)
        } else {
          updateIcon(false)
        }
      }
    }

    /**
     * Loading changes are ignored, so the icon only changes on play-state or item changes.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
      return
    }

    override fun onPlayStateChanged(isPlaying: Boolean) {
      updatePlayIcon()
    }

    override fun onPlayerItemChanged(player: Player?, ooiDetailed: OoiDetailed?) {
      updatePlayIcon()
    }

    override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      // Registration follows the window lifecycle, so only rows on screen get player callbacks.
      AudioGuideFragment.getInstance(context).addListener(this)
    }

    override fun onDetachedFromWindow() {
      // Removing the listener before detaching stops the player from holding and updating views
      // that have scrolled off screen or been recycled.
      AudioGuideFragment.getInstance(context).removeListener(this)
      super.onDetachedFromWindow()
    }
  }
}
