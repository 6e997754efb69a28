/*
 * Shows an object's weather description as one text section in a detail module. hasContent lets a
 * caller check beforehand whether such text exists. onDetailLoaded clears and refills the content
 * each time an object loads.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.DetailViews

/**
 * The current weather described for a content object.
 */
class CurrentWeatherFragment : OoiDetailFragment() {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        val content = getContentLayout() as? ViewGroup ?: return
        content.removeAllViews()
        // Without a weather text, the content stays empty after the clear.
        detailed.texts?.weatherDescription?.let { DetailViews.addTextSection(requireContext(), content, R.string.current_weather, it, true) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CurrentWeatherFragment = CurrentWeatherFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.current_weather) }
        }

        @JvmStatic
        fun hasContent(detailed: OoiDetailed): Boolean = detailed.texts?.weatherDescription != null
    }
}
