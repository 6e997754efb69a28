/*
 * Shows an object's images as a swipeable pager alongside the primary image handled by
 * PrimaryImageView. bindImages stores the list, reversed in right-to-left layouts, and installs a
 * fresh ImagePagerAdapter. It then moves to the saved page or to the page of the requested image
 * id. The adapter inflates one page per image and loads it by id through ImageRequests. Selecting
 * a page updates the credit text and shows that image again in the superclass view under a
 * matching transition name. The current page survives recreation through SavedState, and the next
 * bindImages call applies it. Clicks report the image to itemClickListener.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.showcase.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.text.TextBuilder

open class ViewPagerPrimaryImageView : PrimaryImageView {
    /*
    --------------------------------------------------------------------------------------------
    Vars
    --------------------------------------------------------------------------------------------
    */
    protected var glideRequests: GlideRequests? = null

    /**
     * Assigned in initViews during construction, so every later method can rely on it.
     */
    private lateinit var viewPager: ViewPager

    /**
     * Kept in display order (reversed when rightToLeft), so pager positions index into this list
     * rather than the one passed to bindImages.
     */
    private var images: List<Image>? = null

    private var textAuthor2: String? = null

    private var textSource: String? = null

    /**
     * Page restored from saved state; when set, bindImages prefers it over the page of the
     * requested image id.
     */
    private var pendingPosition: Int? = null

    private var rightToLeft: Boolean = false

    /*
    --------------------------------------------------------------------------------------------
    Public
    --------------------------------------------------------------------------------------------
    */
    var itemClickListener: ((image: Image) -> Unit)? = null

    /*
    --------------------------------------------------------------------------------------------
    Initialisation
    --------------------------------------------------------------------------------------------
    */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        initViews()
    }

    private fun initViews() {
        rightToLeft = this.resources.getBoolean(R.bool.is_right_to_left)

        // This runs after the superclass constructor, so the pager is looked up in the view
        // hierarchy that exists at that point.
        val viewPager: ViewPager = findViewById(com.zendelix.showcase.R.id.primary_image_slider_view_pager)
        this.viewPager = viewPager

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Nothing here
            }

            // Keeps the credit text and the superclass image view in step with the page the user
            // lands on.
            override fun onPageSelected(position: Int) {
                images?.get(position)?.let { image ->
                    updateCopyright(image, this@ViewPagerPrimaryImageView.textAuthor)

                    glideRequests?.let {
                        // Rebuilt from the selected image's id, so the image view's transition
                        // name follows the page being shown.
                        val transitionName = TransitionNames.transitionName(textAuthor2, image.id)
                        ViewCompat.setTransitionName(this@ViewPagerPrimaryImageView.image, transitionName)

                        // Until bindImages or showImage has stored glideRequests, only the credit
                        // text is updated here.
                        showImage(it, transitionName, textAuthor2, textSource, image.id)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Nothing here
            }
        })

        // A click on the view itself reports the image of the current page.
        setOnClickListener { onImageClicked(it) }
    }

    /*
    --------------------------------------------------------------------------------------------
    ViewPager Adapter
    --------------------------------------------------------------------------------------------
    */
    inner class ImagePagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, any: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so a page matches its key
            // when the two are equal.
            return view == any
        }

        override fun getCount(): Int {
            return images?.size ?: 0
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            val view: ViewGroup = inflater?.inflate(com.zendelix.showcase.R.layout.view_ooi_image_slider_page, container, false) as ViewGroup

            val imageView: ImageView = view.findViewById(com.zendelix.showcase.R.id.ooi_image_slider_page_image)

            // Each page loads its image by id, using the superclass's placeholder and error
            // drawables and a cross-fade.
            images?.get(position)?.let { image ->
                ImageRequests.loadImageById(context, glideRequests, textAuthor2, textSource, image.id)
                        .placeholder(getPlaceholderResId())
                        .error(getErrorResId())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView)

                // A click on a page's image goes to itemClickListener with that page's image.
                imageView.setOnClickListener {
                    // Pass the click on to this class' parent
                    this@ViewPagerPrimaryImageView.itemClickListener?.invoke(image)
                }
            }

            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
        }
    }

    /*
    --------------------------------------------------------------------------------------------
    Helpers
    --------------------------------------------------------------------------------------------
    */
    private fun onImageClicked(view: View) {
        // If there are no images, or the current index falls outside the list, no callback is
        // made.
        val image = images?.getOrNull(viewPager.currentItem) ?: return
        itemClickListener?.invoke(image)
    }

    override fun bindImages(
        glideRequests: GlideRequests?, transitionName: String?, textAuthor2: String?, textSource: String?, imageId: String?,
        images: List<Image>?, flags: Int
    ) {
        this.glideRequests = glideRequests

        // Without an image id the whole view is hidden and the superclass is not called, so
        // nothing else is bound.
        if (imageId == null) {
            visibility = View.GONE
            return
        }

        if (images != null) {
            // Example: ids [a, b, c] with rightToLeft become [c, b, a], so image a sits at
            // position 2.
            this.images = if (rightToLeft) images.reversed() else images

            val adapter: PagerAdapter? = viewPager.adapter
            // Any previous adapter is notified of the change before it is replaced by a fresh
            // adapter over the new list.
            adapter?.notifyDataSetChanged()
            viewPager.visibility = View.VISIBLE
            viewPager.adapter = ImagePagerAdapter()

            // indexOfFirst yields -1 when the id is absent, and the range check below then leaves
            // the current item unchanged; with [c, b, a] and requested id c the pager moves to 0.
            val position: Int = pendingPosition ?: this.images?.indexOfFirst { it.id == imageId } ?: 0
            if (position in 0 until images.size) {
                viewPager.currentItem = position
            }
        }

        // The superclass receives the list as passed, not the possibly reversed copy.
        super.bindImages(glideRequests, transitionName, textAuthor2, textSource, imageId, images, flags)
    }

    /**
     * Also called from the page listener on every selection; a null id hides the view instead of
     * loading an image.
     */
    override fun showImage(glideRequests: GlideRequests, transitionName: String?, textAuthor2: String?, textSource: String?, imageId: String?) {
        this.glideRequests = glideRequests
        if (imageId == null) {
            visibility = View.GONE
            return
        }
        super.showImage(glideRequests, transitionName, textAuthor2, textSource, imageId)
    }

    /**
     * Credits come from getCredits and are joined with a comma and a space, so credits A and B
     * give the photo_credit text followed by "A, B". Nothing changes while showCopyright is false
     * or textAuthor is null.
     */
    fun updateCopyright(image: Image, textAuthor: TextView?) {
        val credits = this.getCredits(image)
        if (showCopyright) {
            val join = TextUtils.join(", ", credits)

            if (textAuthor != null) {
                // Make the author string visible when showing any data
                val visibility: Int = if (credits.isNotEmpty()) {
                    val string: String = TextBuilder.from(context, R.string.photo_credit).append(join).build()
                    // When setTextIfPresent reports that no text was set, the view turns INVISIBLE
                    // rather than GONE, so it still takes its space.
                    if (TextViewUtils.setTextIfPresent(textAuthor, string)) View.VISIBLE else View.INVISIBLE
                } else View.INVISIBLE
                textAuthor.visibility = visibility
            }
        }
    }

    /*
    --------------------------------------------------------------------------------------------
    Savestate
    --------------------------------------------------------------------------------------------
    */
    override fun onSaveInstanceState(): Parcelable? {
        val superState: Parcelable? = super.onSaveInstanceState()
        // If the superclass returns no state, no position is saved either.
        return superState?.let {
            val savedState = SavedState(it)
            // currentItem indexes the stored, possibly reversed list, and bindImages rebuilds that
            // same order before applying it.
            savedState.position = viewPager.currentItem
            savedState
        }
    }

    override fun onRestoreInstanceState(parcelable: Parcelable) {
        val savedState: SavedState = parcelable as SavedState
        super.onRestoreInstanceState(savedState.superState)
        // Not applied here; the next bindImages call moves the pager to this page once the images
        // are known.
        this.pendingPosition = savedState.position
    }

    class SavedState : View.BaseSavedState {
        var position: Int = 0

        internal constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            // Read in the order writeToParcel wrote it: superclass data first, then the position.
            position = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(position)
        }

        companion object {
            /**
             * Exposed as a static field named CREATOR, which the Parcelable framework requires in
             * order to recreate the state.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /*
    --------------------------------------------------------------------------------------------
    Companion
    --------------------------------------------------------------------------------------------
    */
    companion object {
        /**
         * Returns the first image that has the `IS_BACKGROUND` relation (if any).
         *
         * @param images A list of images.
         */
        @JvmStatic
        fun findBackgroundImage(images: List<Image>?): Image? {
            // A null list also yields null.
            return images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
        }

        /** The first image of the list (null for none). */
        @JvmStatic
        fun pickFirstImage(images: List<Image>?): Image? = images?.firstOrNull()
    }
}
