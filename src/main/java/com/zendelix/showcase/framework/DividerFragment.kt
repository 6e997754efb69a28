package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * A gap between the fragments of a screen: the config's width as height, with the divider line
 * (inset from the start, at the config's gravity) when the config shows it.
 */
class DividerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without a config the gap uses the builder's defaults.
        val config = requireArguments().getParcelable<DividerConfig>("divider_config")
            ?: DividerConfig.builder().build(requireContext())

        val layout = FrameLayout(requireContext())
        // widthPx becomes the height, as the gap runs across the screen.
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.widthPx)

        if (config.isShowTop) {
            val line = View(requireContext())
            line.setBackgroundColor(config.color)
            // The line is 1 px high and sits inside the gap where the config's gravity puts it.
            layout.addView(line, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, config.gravity).apply {
                // The start margin is the inset plus the start offset.
                marginStart = config.insetPx + config.startOffsetPx
                marginEnd = config.endMargin
            })
        }

        return layout
    }

    companion object {

        @JvmStatic
        fun newInstance(config: DividerConfig): DividerFragment {
            return DividerFragment().apply {
                arguments = Bundle().apply { putParcelable("divider_config", config) }
            }
        }
    }
}
