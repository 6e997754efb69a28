/*
 * Fills a detail-page module with the long description of an object labelled CLASSIFIED_POI.
 * isVisible checks both the label and that a long text exists. newInstance puts the module's title
 * resource in the arguments. onDetailLoaded rebuilds the content from the loaded object each time
 * it is called.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.DetailViews
import com.zendelix.sdk.objects.ooi.Label

/**
 * The description of a classified POI (one labelled CLASSIFIED_POI).
 */
class ClassifiedPoiDescriptionFragment : OoiDetailFragment() {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        val content = getContentLayout() as? ViewGroup ?: return
        // Cleared first so that a repeated load does not stack a second description section.
        content.removeAllViews()
        detailed.texts?.long?.let { DetailViews.addTextSection(requireContext(), content, R.string.description, it, true) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ClassifiedPoiDescriptionFragment = ClassifiedPoiDescriptionFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.description) }
        }

        @JvmStatic
        fun isVisible(detailed: OoiDetailed): Boolean = detailed.hasLabel(Label.CLASSIFIED_POI) && detailed.texts?.long != null
    }
}
