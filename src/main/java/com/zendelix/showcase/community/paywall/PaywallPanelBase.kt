package com.zendelix.showcase.community.paywall

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

/**
 * One page of the paywall carousel. The content keeps clear of the toolbar above it
 * ([toolBarPlaceholderHeight]) and of the sheet below it ([bottomPlaceholderHeight]).
 */
abstract class PaywallPanelBase(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** The height of the action bar that the carousel shows over the panel. */
    protected val toolBarPlaceholderHeight: Int = TypedValue().let {
        // A theme without an action bar size gives 0, so the content starts at the very top.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, it, true)) {
            TypedValue.complexToDimensionPixelSize(it.data, resources.displayMetrics)
        } else {
            0
        }
    }

    /** The height of the sheet that the carousel shows over the panel's bottom. */
    var bottomPlaceholderHeight: Int = 0
        set(value) {
            field = value
            // Every set applies the height again, even when the value is unchanged.
            applyBottomPlaceholder()
        }

    /** Shows the page. */
    abstract fun bind(panel: KnowledgePage)

    /** Keeps the content clear of [bottomPlaceholderHeight]; panels without a spacer do nothing. */
    open fun applyBottomPlaceholder() {
    }

    /** The carousel tells the panel whether it is the page on screen. */
    open fun onVisibilityChanged(isVisible: Boolean) {
    }
}
