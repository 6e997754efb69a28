/*
 * A Glide target that sets the coordinator layout's background to whatever the request currently
 * yields: the loaded drawable, the error drawable on failure, or the placeholder when the resource
 * is cleared.
 */
package com.zendelix.showcase.content.verbose

import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Shows a loaded pattern image as the layout's background, repeated over its whole area.
 */
class CoordinatorLayoutTarget(layout: CoordinatorLayout) : CustomViewTarget<CoordinatorLayout, Drawable>(layout) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // Only bitmap drawables can tile, so any other drawable is set unchanged and is drawn over
        // the layout's bounds.
        if (resource is BitmapDrawable) {
            resource.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        view.background = resource
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        view.background = errorDrawable
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        view.background = placeholder
    }
}
