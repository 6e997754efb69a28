package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.DetailViews

/**
 * The reach of a tour in the community: how many rated it, how many follow it, how many
 * conditions were reported for it.
 */
class ContentReachFragment : OoiDetailFragment() {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        val content = getContentLayout() as? ViewGroup ?: return
        // Views of an earlier load are removed first, so a reload does not add the sections twice.
        content.removeAllViews()
        // Without community info the page stays empty, the old views already gone.
        val info = detailed.communityInfo ?: return
        // Each count is shown as given, also when it is zero.
        DetailViews.addTextSection(requireContext(), content, R.string.statistics_ratings, info.ratingCount.toString(), false)
        DetailViews.addTextSection(requireContext(), content, R.string.statistics_starred, info.starredCount.toString(), false)
        DetailViews.addTextSection(requireContext(), content, R.string.statistics_conditions, info.conditionCount.toString(), false)
    }

    companion object {
        /** The page of the tour [ooiId]; the tour itself comes from the detail page it opens above. */
        @JvmStatic
        fun newInstance(ooiId: String?): ContentReachFragment = ContentReachFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.statistics)
                // The id may be null; putString then stores null.
                putString("ooi_id", ooiId)
            }
        }

        @JvmStatic
        fun canShowTour(detailed: OoiDetailed): Boolean = detailed.type == OoiType.TOUR && detailed.communityInfo != null
    }
}
