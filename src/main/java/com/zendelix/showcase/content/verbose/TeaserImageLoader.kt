/*
 * Runnable that, when run, loads a knowledge page snippet's image into the given ImageView through
 * OAGlide, bound to the fragment, and shows one drawable while loading and on failure.
 */
package com.zendelix.showcase.content.verbose

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.R

class TeaserImageLoader(private val view: View, private val snippet: KnowledgePageSnippet, private val fragment: KnowledgePageFragment, private val imageView: ImageView) : Runnable {
    override fun run() {
        // A teaser image id may already be a URL; load it directly in that case
        if (snippet.teaserImage != null && ResourceUtils.isUrl(snippet.teaserImage.id)) {
            // A URL-shaped teaser id is parsed into a Uri and loaded directly, skipping the
            // OAImage builder.
            OAGlide.with(fragment)
                .load(Uri.parse(snippet.teaserImage.id))
                .placeholder(R.drawable.pro_visual)
                .error(R.drawable.pro_visual)
                .into(imageView)
        } else {
            // A teaser whose id is not a URL still goes through the builder; the primary image is
            // used only when there is no teaser.
            OAGlide.with(fragment)
                .load(OAImage.builder(snippet.teaserImage ?: snippet.primaryImage).build())
                .placeholder(R.drawable.pro_visual)
                .error(R.drawable.pro_visual)
                .into(imageView)
        }
    }
}
