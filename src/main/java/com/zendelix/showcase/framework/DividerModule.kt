package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment showing one divider line as its [DividerConfig] describes it (colour, width, start
 * inset and end margin), e.g. between two lists of one screen.
 */
class DividerModule : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val config: DividerConfig? = arguments?.getParcelable(ARG_CONFIG)
        val view = View(inflater.context)
        view.setBackgroundColor(config?.color ?: 0)
        // widthPx is the line's thickness across the screen.
        view.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config?.widthPx ?: 1).apply {
            marginStart = (config?.insetPx ?: 0) + (config?.startOffsetPx ?: 0)
            marginEnd = config?.endMargin ?: 0
        }
        return view
    }

    companion object {
        private const val ARG_CONFIG = "divider_config"

        @JvmStatic
        fun create(config: DividerConfig): DividerModule {
            // Kept in the arguments, so a recreated module gets the same config.
            return DividerModule().apply { arguments = Bundle().apply { putParcelable(ARG_CONFIG, config) } }
        }
    }
}
