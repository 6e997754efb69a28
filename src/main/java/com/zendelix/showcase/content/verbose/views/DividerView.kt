/*
 * Inflates the divider layout into this FrameLayout and can zero the divider's vertical and
 * horizontal margins. Every constructor funnels into the primary one, so XML inflation keeps both
 * margins as the layout defines them.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.showcase.R

class DividerView : FrameLayout {

    constructor(
        context: Context,
        useVerticalMargin: Boolean,
        useHorizontalMargin: Boolean
    ) : this(context, null, 0, useVerticalMargin, useHorizontalMargin)

    /**
     * This is the XML inflation path. It always keeps both margins.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0,
        true,
        true
    )

    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        useVerticalMargin: Boolean = true,
        useHorizontalMargin: Boolean = true
    ) : super(context, attrs, defStyleAttr) {
        applyMargins(context, useVerticalMargin, useHorizontalMargin)
    }

    private fun applyMargins(
        context: Context,
        needsVerticalMargins: Boolean,
        needsHorizontalMargins: Boolean
    ) {
        val view = inflate(context, R.layout.view_divider, this)
        // When both margins are wanted, the layout's own margins are left untouched and the layout
        // params are not read at all.
        if (!needsVerticalMargins || !needsHorizontalMargins) {
            val dividerView: View = view.findViewById(R.id.divider_view)
            // The cast needs divider_view's params to be FrameLayout.LayoutParams. That holds only
            // while it is a direct child of this FrameLayout.
            val layoutParams = dividerView.layoutParams as LayoutParams
            if (!needsVerticalMargins) {
                layoutParams.bottomMargin = 0
                layoutParams.topMargin = 0
            }
            if (!needsHorizontalMargins) {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
            // The params are reassigned so the margin changes take effect on layout.
            dividerView.layoutParams = layoutParams
        }
    }
}
