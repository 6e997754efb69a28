/*
 * Builds divider fragments. create stores a DividerConfig in the fragment's arguments bundle, and
 * DividerFragment reads it back when it builds its view. Because the config lives in the
 * arguments, the fragment can be recreated from them.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Makes the small fragments that pages put between their parts.
 */
object FragmentFactoryHolder {

    /** A line across the page, drawn as [config] says (inset, offset, width, colour). */
    @JvmStatic
    fun create(config: DividerConfig): Fragment = DividerFragment().apply {
        arguments = Bundle().apply { putParcelable(DividerFragment.ARG_CONFIG, config) }
    }

    class DividerFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The !! throws if the fragment was made without create, because ARG_CONFIG is then
            // missing.
            val config = requireArguments().getParcelable<DividerConfig>(ARG_CONFIG)!!
            val line = View(requireContext()).apply { setBackgroundColor(config.color) }
            // The line's height comes from widthPx and is kept at 1 px or more, so a width of 0
            // still draws a 1 px line.
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.widthPx.coerceAtLeast(1))
            // The start margin adds inset and offset: with an inset of 16 and an offset of 8, the
            // line starts 24 px in.
            params.marginStart = config.insetPx + config.startOffsetPx
            params.marginEnd = config.endMargin
            // The line is wrapped in a FrameLayout because its FrameLayout.LayoutParams margins
            // only take effect inside one.
            return FrameLayout(requireContext()).apply { addView(line, params) }
        }

        companion object {
            const val ARG_CONFIG = "divider_config"
        }
    }
}
