/*
 * Shows an object's header image, loaded by id through ImageRequests, together with an image-count
 * badge, an optional overlay icon and a credits line. bindImages is the main entry and showImage
 * only loads the picture. The skipLoad flag links them: any load sets it, so the next bindImages
 * skips reloading and then clears it. The placeholder and error ids fall back to a default
 * drawable when unset. The bound image view and count badge are offered as shared elements for
 * activity transitions.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.zendelix.text.TextBuilder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.R
import java.util.Locale

/**
 * Open so subclasses can override bindImages and showImage and reuse the protected views and
 * credit helpers.
 */
open class PrimaryImageView : ConstraintLayout, TransitionNames.SharedElementProvider {

    // Configured placeholder resource id or 0 if default should be set (getPlaceholderResId()).
    private var placeHolderResId: Int = 0

    // Configured error resource id or 0 if default should be set (getErrorResId()).
    private var errorImageResId: Int = 0

    // Enable copyright label.
    protected var showCopyright: Boolean = false
        private set

    // Indicate we should not load image.
    private var skipLoad: Boolean = false

    // Indicate we should show image counter.
    private var imageCountEnabled: Boolean = false

    /**
     * These views are assigned in init from the inflated layout. Touching them before a
     * constructor has run throws.
     */
    protected lateinit var image: ImageView
    private lateinit var iconOverlay: ImageView
    private lateinit var textImageCount: TextView
    protected lateinit var textAuthor: TextView

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_primary_image, this)

        imageCountEnabled = true
        showCopyright = true

        image = findViewById(R.id.primary_image_image)
        iconOverlay = findViewById(R.id.primary_image_icon_overlay)

        // The image height is fitted to the screen once, at inflation time.
        LayoutHelper.setImageHeightToScreen(image)

        textImageCount = findViewById(R.id.primary_image_text_image_count)
        textImageCount.visibility = View.GONE
        textAuthor = findViewById(R.id.primary_image_text_author)

        // Hidden until an image is bound
        if (!isInEditMode) visibility = View.INVISIBLE

        // Add selectable background
        val outValue = TypedValue()
        // Resolves the theme's selectable-item background to a resource id. The third argument
        // resolves references, so resourceId is filled.
        getContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        val selectableItemBackgroundId = outValue.resourceId
        // View.foreground only exists from API 23 on, so older devices get the ripple as the
        // background instead.
        if (Build.VERSION.SDK_INT >= 23) {
            image.foreground = ContextCompat.getDrawable(getContext(), selectableItemBackgroundId)
        } else {
            image.setBackgroundResource(selectableItemBackgroundId)
        }
    }

    /**
     * Overlay id 0 means no overlay icon.
     */
    fun bindImages(glide: GlideRequests?, imageTransitionName: String?, hostId: String?, scope: String?, type: String?, images: List<Image>?) {
        bindImages(glide, imageTransitionName, hostId, scope, type, images, 0)
    }

    open fun bindImages(glide: GlideRequests?, imageTransitionName: String?, hostId: String?, scope: String?, type: String?, images: List<Image>?, overlayIcon: Int) {
        visibility = View.VISIBLE

        // The badge appears only for two or more images and only while enabled. For example, 3
        // images show "3", and a single image hides the badge.
        if (images != null && images.isNotEmpty() && images.size > 1 && imageCountEnabled) {
            textImageCount.visibility = View.VISIBLE
            textImageCount.text = String.format(Locale.getDefault(), "%d", images.size)
        } else {
            textImageCount.visibility = View.GONE
        }

        // An id of 0 leaves the overlay's current state untouched, so a previously shown icon is
        // not hidden here.
        if (overlayIcon != 0) {
            iconOverlay.setImageDrawable(resources.getDrawable(overlayIcon, null))
            iconOverlay.visibility = View.VISIBLE
        }

        if (!skipLoad) loadImage(glide, imageTransitionName, hostId, scope, type)

        // Reset after every call, so the skip from an earlier load covers only one bindImages.
        skipLoad = false

        // Try to get the image credits for the primary image if available
        // or take the first image credits from the given list.
        val credits = ArrayList<String>()
        // Prefers credits from the image whose id equals type and which is marked primary. Only
        // the first such match is used.
        if (type != null && images != null && images.isNotEmpty()) {
            for (image in images) {
                if (image.id == type && image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    credits.addAll(getCredits(image))
                    break
                }
            }
        }

        if (showCopyright) {
            if (images != null && images.isNotEmpty()) {
                // With no primary match, credits come from the first image in the list.
                if (credits.size == 0) {
                    credits.addAll(getCredits(images[0]))
                }

                // For example, author "A" with licence "CC BY" and no source joins to "A, CC BY".
                val imageAuthorsString = TextUtils.join(", ", credits)

                if (credits.size != 0) {
                    val textBuilder = TextBuilder.from(context, com.zendelix.showcase.R.string.photo_credit)
                    if (TextViewUtils.setTextIfPresent(textAuthor, textBuilder.append(imageAuthorsString).build())) {
                        textAuthor.visibility = View.VISIBLE
                    } else {
                        textAuthor.visibility = View.INVISIBLE
                    }
                } else {
                    textAuthor.visibility = View.INVISIBLE
                }
            } else {
                textAuthor.visibility = View.INVISIBLE
            }
        } else {
            textAuthor.visibility = View.GONE
        }
    }

    /**
     * Collects author name, licence short form and source name in that order, skipping nulls. An
     * image without meta gives an empty list.
     */
    protected fun getCredits(image: Image): List<String> {
        val list = mutableListOf<String>()
        image.meta?.author?.name?.let { list.add(it) }
        image.meta?.license?.short?.let { list.add(it) }
        image.meta?.source?.name?.let { list.add(it) }
        return list
    }

    fun setErrorImageResId(resId: Int) {
        errorImageResId = resId
    }

    fun setPlaceHolderResId(resId: Int) {
        placeHolderResId = resId
    }

    /**
     * A null type does nothing at all, not even making the view visible.
     */
    open fun showImage(glide: GlideRequests, imageTransitionName: String?, hostId: String?, scope: String?, type: String?) {
        if (type != null) {
            visibility = View.VISIBLE

            loadImage(glide, imageTransitionName, hostId, scope, type)
        }
    }

    /**
     * Takes effect immediately, but the next bindImages recomputes the badge from the image count
     * when it is enabled.
     */
    fun setImageCountVisible(isVisible: Boolean) {
        if (isVisible) {
            textImageCount.visibility = View.VISIBLE
        } else {
            textImageCount.visibility = View.GONE
        }

        imageCountEnabled = isVisible
    }

    /**
     * The flag also steers the next bindImages. When it is off, the label is GONE there.
     */
    fun setCopyrightVisible(showCopyrights: Boolean) {
        if (showCopyrights) {
            textAuthor.visibility = View.VISIBLE
        } else {
            textAuthor.visibility = View.GONE
        }

        showCopyright = showCopyrights
    }

    /**
     * Marks that a load happened so the following bindImages does not start a second request for
     * the same image.
     */
    private fun loadImage(glide: GlideRequests?, imageTransitionName: String?, hostId: String?, scope: String?, type: String?) {
        // The next bindImages call will not load the image again
        skipLoad = true

        // The name is set before loading so getSharedElements can find it even while the request
        // is still pending.
        ViewCompat.setTransitionName(image, imageTransitionName)

        ImageRequests
                .loadImageById(context, glide, hostId, scope, type)
                .placeholder(getPlaceholderResId())
                .error(getErrorResId())
                .transition(withCrossFade())
                .into(image)
    }

    /**
     * 0 means unset and falls back to the default snippet drawable.
     */
    protected fun getPlaceholderResId(): Int {
        return if (placeHolderResId == 0) R.drawable.ic_image_snippet_fg_48dp else placeHolderResId
    }

    /**
     * Falls back to the placeholder id, so with neither set both resolve to
     * ic_image_snippet_fg_48dp.
     */
    protected fun getErrorResId(): Int {
        return if (errorImageResId == 0) getPlaceholderResId() else errorImageResId
    }

    /**
     * The configs arguments are ignored. Only views that currently have a transition name are
     * returned, which gives zero to two pairs.
     */
    override fun getSharedElements(vararg configs: Any?): List<Pair<View, String>> {
        val result = ArrayList<Pair<View, String>>()

        val imageTransitionName = ViewCompat.getTransitionName(image)
        if (imageTransitionName != null) {
            result.add(Pair(image, imageTransitionName))
        }

        val imageCountTransitionName = ViewCompat.getTransitionName(textImageCount)
        if (imageCountTransitionName != null) {
            result.add(Pair(textImageCount, imageCountTransitionName))
        }

        return result
    }
}
