/*
 * Shows a knowledge page as a still carousel panel with a thumbnail, a title and short text. init
 * inflates the shared panel layout, hides the video view and the click overlay, and moves the
 * scroll view below the toolbar. bind fills the views from the page.
 */
package com.zendelix.showcase.community.paywall

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Priority
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.showcase.R

class PaywallPanelView(
    context: Context,
    attrs: AttributeSet?
) : PaywallPanelBase(context, attrs) {

    /**
     * Assigned in init, so they are ready before bind can be called.
     */
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var thumbnail: ImageView
    private lateinit var clickOverlay: View
    private lateinit var videoView: VideoView
    private lateinit var scrollView: NestedScrollView

    init {
        val view = inflate(context, R.layout.list_item_paywall_carousel_panel, this)

        videoView = view.findViewById(R.id.video)
        // INVISIBLE keeps the video's space in the layout, while the overlay is GONE and takes
        // none.
        videoView.visibility = View.INVISIBLE
        clickOverlay = view.findViewById(R.id.clickOverlay)
        clickOverlay.visibility = View.GONE
        title = view.findViewById(R.id.title)
        description = view.findViewById(R.id.description)
        thumbnail = view.findViewById(R.id.thumbnail)
        scrollView = view.findViewById(R.id.scrollView)

        // Keep the content clear of the toolbar
        val scrollParams = scrollView.layoutParams as FrameLayout.LayoutParams
        scrollParams.topMargin = toolBarPlaceholderHeight
        scrollView.layoutParams = scrollParams

        this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The thumbnail loads only when the page has a primary image with an id; otherwise the view
     * keeps whatever it showed before. The same drawable appears while loading and on failure.
     */
    override fun bind(panel: KnowledgePage) {
        // Thumbnail
        panel.primaryImage?.id?.let { id ->
            OAGlide.with(context)
                .load(OAImage.builder(id).build())
                .priority(Priority.NORMAL)
                .placeholder(R.drawable.images_empty)
                .error(R.drawable.images_empty)
                .into(thumbnail)
        }

        // Title & description
        title.text = panel.title
        // Shows the page's short text as the description.
        description.text = panel.texts.short
    }
}
