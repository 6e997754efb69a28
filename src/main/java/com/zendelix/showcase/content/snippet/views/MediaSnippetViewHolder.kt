/*
 * Binds media-style snippet cards. bind fills the shared parts (title, image, category), hides
 * every optional overlay, then calls applySnippet. The handle methods then add what each type
 * needs: play icons, a photo credit, a media-type badge and constraint changes for images, a
 * tinted background with a list icon for baskets, and a colored chip with a remotely loaded icon
 * for guides. withTitle and withCopyright are fixed at construction and decide whether the title
 * and credit show for image snippets. Because holders are recycled, the reset in bind has to come
 * before the handlers switch anything back on.
 */
package com.zendelix.showcase.content.snippet.views

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ChipView
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

class MediaSnippetViewHolder(
    val contentView: ConstraintLayout,
    private val withTitle: Boolean = true,
    private val withCopyright: Boolean = false
) : OoiSnippetView2(contentView) {

    constructor(contentView: ConstraintLayout) : this(contentView, true, false)

    /**
     * Each view is nullable since the layouts differ, and every use is null-guarded.
     */
    private val imageView: ImageView? = contentView.findViewById(R.id.image)
    private val overlayImageView: ImageView? = contentView.findViewById(R.id.image_overlay)
    private val categoryView: TextView? = contentView.findViewById(R.id.text_category)
    private val separatorView: TextView? = contentView.findViewById(R.id.text_separator)
    private val regionView: TextView? = contentView.findViewById(R.id.text_region)
    private val chipView: ChipView? = contentView.findViewById(R.id.snippet_chip_view)
    private val typeIndicatorView: ImageView? = contentView.findViewById(R.id.image_type_indicator)

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: OoiFormatter,
                      snippet: OoiSnippet) {
        bindSnippet(oax, glideRequests, formatter, snippet, false)

        // Category, separator and region are filled here first; the image handler may later
        // replace the category text with a credit.
        bindCategory(categoryView, separatorView, regionView, snippet)

        imageView?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        // Hides views that the handlers switch on, so a recycled holder keeps no overlay, badge or
        // chip from its previous snippet.
        overlayImageView?.visibility = View.GONE
        typeIndicatorView?.visibility = View.GONE
        chipView?.visibility = View.GONE
        titleView.visibility = View.VISIBLE

        // Runs after the reset, so the type-specific handlers start from a clean state.
        applySnippet(snippet)
    }

    override fun handle(imageSnippet: ImageSnippet) {

        overlayImageView?.run {
            val youtubeId = imageSnippet?.videoInfo?.youtubeId
            // A YouTube id comes first; audio gets the same play icon only when audioInfo is
            // valid, otherwise the overlay stays hidden from bind.
            if (youtubeId != null) {
                // Play icon for youtube
                setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                visibility = View.VISIBLE
            } else {
                // Play icon for audio
                val hasAudio = imageSnippet?.audioInfo?.isValid == true
                if (hasAudio) {
                    setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                    visibility = View.VISIBLE
                }
            }
        }

        // Keeps only the present parts among author, license short name and source; author and
        // source without a license join to "Author Source".
        val list = listOf(imageSnippet?.meta?.author?.name, imageSnippet?.meta?.license?.short, imageSnippet?.meta?.source?.name).filterNotNull()
        if (list.isNotEmpty() && withCopyright) {
            val text = TextUtils.join(" ", list)
            TextViewUtils.setText(categoryView, TextBuilder.from(context, R.string.photo_credit).append(text).build())
        }
        // The category line is hidden only when both flags are off; with withTitle on and no
        // credit it keeps the text bindCategory set.
        categoryView?.visibility = if (!withCopyright && !withTitle) View.GONE else View.VISIBLE

        titleView.visibility = if (withTitle) View.VISIBLE else View.GONE

        typeIndicatorView?.let { indicator ->
            indicator.visibility = View.VISIBLE
            // Audio wins over video when both are set; neither means a still image.
            val imageResId = if (imageSnippet?.audioInfo != null) {
                R.drawable.ic_headphones_white_16dp
            } else if (imageSnippet?.videoInfo != null) {
                R.drawable.ic_video_white_16dp
            } else {
                R.drawable.ic_image_white_16dp
            }
            indicator.setImageResource(imageResId)
            indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent_dark_gray_background))

            val layoutParams = indicator.layoutParams as ConstraintLayout.LayoutParams
            // With an image present the badge is pinned to the layout's top-start corner; -1 is
            // ConstraintLayout's unset value and clears the opposite anchors.
            if (imageView != null) {
                layoutParams.topToTop = contentView.id
                layoutParams.startToStart = contentView.id
                layoutParams.bottomToBottom = -1
                layoutParams.endToEnd = -1
            }
            // Reassigning layoutParams makes the view request a new layout with the changed
            // constraints.
            indicator.layoutParams = layoutParams
        }

        val categoryParams = categoryView?.layoutParams as? ConstraintLayout.LayoutParams
        // With the region hidden, the category stretches to the image's end (width 0 means match
        // constraints); otherwise it wraps its text and drops that anchor.
        if (regionView != null && regionView.visibility == View.GONE) {
            if (categoryParams != null) {
                categoryParams.endToEnd = R.id.image
                categoryParams.width = 0
            }
        } else {
            if (categoryParams != null) {
                categoryParams.endToEnd = -1
                categoryParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The basket's own color replaces the gray background set in bind.
        imageView?.setBackgroundColor(ColorUtils.parseColor(basketSnippet.backgroundColor))

        overlayImageView?.let {
            it.setImageResource(R.drawable.ic_list_48dp)
            it.visibility = View.VISIBLE
        }
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)

        chipView?.let { chipView ->
            if (guideSnippet.guideCategory != null && guideSnippet.guideCategory.icon != null) {
                chipView.visibility = View.VISIBLE
                titleView.visibility = View.GONE

                chipView.setColor(ColorUtils.parseColor(guideSnippet.guideCategory.icon.color))
                chipView.setText(guideSnippet.title)
                // The icon loads asynchronously and is set at 24 dp once the drawable is ready.
                OAGlide.with(context).load(guideSnippet.guideCategory.icon.url)
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                chipView.setIconDrawable(resource, DisplayUtils.dpToPx(context, 24f))
                            }
                        })
            }
        }
    }
}
