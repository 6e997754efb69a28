package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.OoiDetailedBinder

/**
 * A static map image around where a content object (an image, say) lies; hidden for an object
 * without a place.
 */
class StaticMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs), OoiDetailedBinder {

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // Checked on every bind, so a view reused from an object with a place is hidden again.
        if (detailed.point == null) {
            visibility = GONE
            return
        }
        // Shown again, since an earlier bind may have hidden it.
        visibility = VISIBLE
        // The map is requested by the object's id alone; the point is only checked for presence.
        glideRequests.load(StaticMapImage.builder(detailed.id).build()).into(this)
    }
}
