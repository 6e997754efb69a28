/*
 * Builds an ImageView for a tag's icon. It returns null when the tag is null or its icon URL is
 * null or empty. Otherwise it caps the view at the seal image size, keeps the aspect ratio and
 * starts an OAGlide load of the URL into the view.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.ImageView
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.showcase.R
import kotlin.jvm.JvmStatic

object TagIconFactory {

    @JvmStatic
    fun createIconView(context: Context, tag: Tag?): ImageView? {
        val url = tag?.iconUrl
        if (null == url || url.isEmpty())
            return null

        val iconView = ImageView(context)
        iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        iconView.adjustViewBounds = true
        iconView.maxHeight =
            context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
        iconView.maxWidth =
            context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
        OAGlide.with(context)
            .load(url)
            .into(iconView)
        return iconView
    }
}
