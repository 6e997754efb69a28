/*
 * Shows a signpost's location number and long description in a detail module. isVisible accepts
 * only facilities whose category id equals the signpost constant. newInstance stores the module
 * title and the object's id in the arguments. onDetailLoaded rebuilds the sections from the loaded
 * object.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.DetailViews

/**
 * The details of a signpost (a facility of the signpost category): its location number and
 * description.
 */
class SignpostDetailsFragment : OoiDetailFragment() {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        val content = getContentLayout() as? ViewGroup ?: return
        content.removeAllViews()
        (detailed as? Facility)?.locationNumber?.let {
            // Reached only for a Facility that has a location number; any other object goes
            // straight to the description.
            DetailViews.addTextSection(requireContext(), content, R.string.signpost_location_number, it, false)
        }
        detailed.texts?.long?.let { DetailViews.addTextSection(requireContext(), content, R.string.description, it, true) }
    }

    companion object {
        /**
         * Compared as a string with the category's id; a facility of any other category fails
         * isVisible.
         */
        private const val SIGNPOST_CATEGORY_ID = "4501"

        @JvmStatic
        fun newInstance(detailed: OoiDetailed): SignpostDetailsFragment = SignpostDetailsFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.signpost)
                putString("ooi_id", detailed.id)
            }
        }

        @JvmStatic
        fun isVisible(detailed: OoiDetailed): Boolean =
            detailed.type == OoiType.FACILITY && detailed.category?.id == SIGNPOST_CATEGORY_ID
    }
}
