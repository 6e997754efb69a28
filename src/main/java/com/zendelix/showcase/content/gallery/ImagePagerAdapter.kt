/*
 * Feeds a ViewPager with one zoomable photo page per Image. instantiateItem inflates a page, wraps
 * it in an ItemHolder that starts its Glide load, and records the holder in a SparseArray keyed by
 * position. destroyItem removes the page, cancels its load and drops the holder, so the array only
 * covers pages the pager currently keeps. selectPage walks those holders to give the
 * shared-element transition name to the selected photo. Because getItemPosition always answers
 * POSITION_NONE, every notifyDataSetChanged makes the pager discard and rebuild all pages.
 */
package com.zendelix.showcase.content.gallery

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R

class ImagePagerAdapter(fragment: BaseFragment) : PagerAdapter() {

    /**
     * Request manager bound to the fragment; holders use it both to start and to clear their
     * loads.
     */
    private val glide = OAGlide.with(fragment)
    private val images = mutableListOf<Image>()
    /**
     * Holders of the live pages, keyed by page position; filled in instantiateItem and emptied in
     * destroyItem.
     */
    private val holders = SparseArray<ItemHolder>()

    /**
     * Copied into each holder when its page is instantiated, so setting it later only reaches
     * pages built afterwards.
     */
    var onTapListener: OnTapListener? = null

    fun setImages(newImages: List<Image>) {
        images.clear()
        images.addAll(newImages)
        this.notifyDataSetChanged()
    }

    override fun getCount(): Int = images.size

    @SuppressLint("RestrictedApi")
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View?)

        // Releasing clears the photo's Glide request, so a pending result is not delivered into a
        // page that was removed.
        holders.get(position)?.run {
            release()
            holders.remove(position)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = images[position]

        @SuppressLint("RestrictedApi")
        val layout = ViewBinder.inflate(
            R.layout.pager_item_image,
            LayoutInflater.from(container.context),
            container
        )

        container.addView(
            layout.root, 0,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        val holder = ItemHolder(
            this,
            image,
            layout
        )
        holder.onTapListener = onTapListener
        holder.load()

        holders.put(position, holder)

        // The root view doubles as the item key, which is why isViewFromObject compares the view
        // with it.
        return layout.root
    }

    /**
     * Only holders of live pages are visited. Example: with holders at 2, 3 and 4 and position 3,
     * page 3's photo gets the name only if its drawable has already loaded, and pages 2 and 4 lose
     * theirs.
     */
    fun selectPage(position: Int) {
        val holderCount = holders.size()
        if (holderCount > 0) {
            for (i in 0 until holderCount) {
                val holder = holders.valueAt(i)
                holder.applySelection(holders.keyAt(i) == position)
            }
        }
    }

    fun getImageAt(position: Int): Image? {
        // Out-of-range positions, such as -1 or getCount(), give null instead of throwing.
        return if (position in images.indices) images[position] else null
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view == item

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    private class ItemHolder(
        private val adapter: ImagePagerAdapter,
        private val image: Image,
        layout: ViewBinder
    ) {

        private val loadingState = layout.findView<LoadingStateView>(R.id.loading_state)!!
        private val photo = layout.findView<PhotoView>(R.id.image)!!
        private val videoIcon = layout.findView<ImageView>(R.id.video_icon)!!

        /**
         * True until a load starts and set back to true on failure, so load() starts at most one
         * request unless a failure re-arms it.
         */
        private var loadPending = true

        var onTapListener: OnTapListener? = null

        init {
            photo.apply {
                adjustViewBounds = true
                isZoomable = true
                minimumWidth = resources.displayMetrics.widthPixels
                minimumHeight = resources.displayMetrics.heightPixels

                // Taps on the photo always report outside as false; with no listener the tap is
                // ignored.
                setOnPhotoTapListener { _, _, _ ->
                    this@ItemHolder.onTapListener?.onTap(image, false)
                }
            }

            loadingState.state = LoadingStateView.State.BUSY

            videoIcon.visibility = if (image.videoInfo?.youtubeId != null) View.VISIBLE else View.GONE
        }

        fun applySelection(selected: Boolean) {
            if (selected) {
                if (photo.drawable != null) {
                    // Naming only a photo that already shows a drawable keeps a transition from
                    // targeting an empty view.
                    ViewCompat.setTransitionName(photo, TransitionNames.transitionName(null, image.id))
                }
            } else {
                ViewCompat.setTransitionName(photo, null)
            }
        }

        fun load() {
            if (!loadPending) {
                return
            }

            loadPending = false

            ImageRequests.loadImageDefault(photo.context, adapter.glide, null, null, image)
                .listener(object : RequestListener<Drawable> {

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The reload tap rebuilds all pages, so this page gets a new holder that
                        // loads again. Returning false lets Glide go on with the target's own
                        // failure handling.
                        loadingState.state = LoadingStateView.State.ERRONEOUS
                        loadPending = true
                        loadingState.setOnReloadClickListener {
                            adapter.notifyDataSetChanged()
                        }
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true below tells Glide the result is handled, so the target
                        // never sets the drawable and it is set here by hand.
                        loadingState.state = LoadingStateView.State.IDLE

                        // Keep the photo's current matrix across the drawable change
                        @SuppressLint("RestrictedApi")
                        val matrix = Matrix()
                        photo.getSuppMatrix(matrix)
                        photo.setImageDrawable(resource)
                        photo.setSuppMatrix(matrix)

                        return true
                    }
                })
                .into(photo)
        }

        fun release() {
            adapter.glide.clear(photo)
        }
    }

    interface OnTapListener {
        fun onTap(image: Image, outside: Boolean)
    }
}
