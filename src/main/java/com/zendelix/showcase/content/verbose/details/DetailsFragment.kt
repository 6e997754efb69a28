/*
 * Gathers up to four optional texts of an object into one detail module, each as its own section,
 * in the fixed order tip, safety, equipment and additional information. isDetailAvailable is true
 * when at least one of them is set, so a module opened after that check shows at least one
 * section.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.DetailViews

/**
 * The details of a content object: tip, safety, equipment and further information.
 */
class DetailsFragment : OoiDetailFragment() {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        val content = getContentLayout() as? ViewGroup ?: return
        // Clearing first keeps a reload from adding every section a second time.
        content.removeAllViews()
        detailed.texts?.tip?.let { DetailViews.addTextSection(requireContext(), content, R.string.details_tip, it, true) }
        detailed.texts?.safetyGuidelines?.let { DetailViews.addTextSection(requireContext(), content, R.string.details_safety, it, true) }
        detailed.texts?.equipment?.let { DetailViews.addTextSection(requireContext(), content, R.string.details_equipment, it, true) }
        detailed.texts?.additionalInformation?.let { DetailViews.addTextSection(requireContext(), content, R.string.details_additional, it, true) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): DetailsFragment = DetailsFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.details) }
        }

        /**
         * The comparison with true turns a missing texts object into false instead of null.
         */
        @JvmStatic
        fun isDetailAvailable(detailed: OoiDetailed): Boolean = detailed.texts?.let { it.tip != null || it.safetyGuidelines != null || it.equipment != null || it.additionalInformation != null } == true
    }
}
