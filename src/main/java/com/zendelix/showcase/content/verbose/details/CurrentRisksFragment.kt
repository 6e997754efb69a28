/*
 * Shows an object's risk description as one text section in a detail module. hasContent lets a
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
 * The current risks described for a content object.
 */
class CurrentRisksFragment : OoiDetailFragment() {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        val content = getContentLayout() as? ViewGroup ?: return
        content.removeAllViews()
        // Without a risk text, the content stays empty after the clear.
        detailed.texts?.riskDescription?.let { DetailViews.addTextSection(requireContext(), content, R.string.current_risks, it, true) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CurrentRisksFragment = CurrentRisksFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.current_risks) }
        }

        @JvmStatic
        fun hasContent(detailed: OoiDetailed): Boolean = detailed.texts?.riskDescription != null
    }
}
