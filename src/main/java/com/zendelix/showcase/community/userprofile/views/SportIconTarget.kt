/*
 * A Glide view target that sets each loaded drawable as its chip's icon. Failed loads and cleared
 * resources leave the chip unchanged.
 */
package com.zendelix.showcase.community.userprofile.views

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.showcase.framework.views.ChipView

/**
 * Puts a loaded sport icon into its chip, at most 16 dp.
 */
class SportIconTarget(chipView: ChipView) : CustomViewTarget<ChipView, Drawable>(chipView) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // dpToPx turns the 16 dp limit into pixels for the device's density.
        view.setIconDrawable(resource, DisplayUtils.dpToPx(view.context, 16f))
    }

    /**
     * Empty, so the chip keeps whatever icon it had.
     */
    override fun onLoadFailed(errorDrawable: Drawable?) {
    }

    override fun onResourceCleared(placeholder: Drawable?) {
    }
}
