/*
 * Builds a detail section with two child-fragment slots: a one-item list of conditions related to
 * the detailed item, and a gallery of the protected areas collected from it. Container view ids
 * are created once in onCreate and kept in the saved state, so that child fragments restored after
 * recreation land in containers with the same ids. onCreateView appends the conditions slot, a
 * hidden see-all button, a hidden divider and the protected-areas slot to the inherited container,
 * in that order. onDetailLoaded then fills the slots and reveals the button and divider.
 * onItemsLoaded turns the loaded protected areas into a block of rule titles.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import com.zendelix.showcase.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailFragment as OoiDetailsModuleFragment
import kotlin.jvm.JvmStatic

class CurrentInfosFragment : OoiDetailFragment(), SnippetListFragment.LoadListener,
    SnippetListFragment.ItemClickListener {

    private var seeAllButton: StandardButton? = null

    private var infoView: View? = null

    /**
     * Stays -1 until onCreate assigns it, so onCreateView depends on onCreate having run first.
     */
    private var conditionsContainerId: Int = -1

    private var protectedAreasContainerId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reuses the id from a saved state so restored child fragments reattach to a matching
        // container; a fresh id is generated only when there is no saved state.
        conditionsContainerId = savedInstanceState?.getInt(STATE_CONDITIONS_FRAGMENT_CONTAINER_ID)
            ?: View.generateViewId()
        protectedAreasContainerId =
            savedInstanceState?.getInt(STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID)
                ?: View.generateViewId()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        layoutContainer: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, layoutContainer, savedInstanceState)

        val conditionsContainer = FrameLayout(requireContext())
        conditionsContainer.id = conditionsContainerId
        container?.addView(
            conditionsContainer,
            LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // Opens the full conditions list; it starts hidden because the embedded list shows a
        // single condition.
        seeAllButton = StandardButton(context).apply {
            text = getString(R.string.seeAll)
            setOnClickListener {
                dispatchAction(VerboseDetailAction.OPEN_CONDITIONS)
            }
        }
        seeAllButton?.let {
            LayoutHelper.addViewWithParams(
                container,
                it,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
            )
        }
        seeAllButton?.visibility = View.GONE

        // Separates conditions from protected areas and stays hidden until onDetailLoaded finds
        // both.
        infoView = LayoutHelper.addDivider(requireContext(), container)?.apply {
            visibility = View.GONE
        }

        val protectedAreasContainer = FrameLayout(requireContext())
        protectedAreasContainer.id = protectedAreasContainerId
        container?.addView(
            protectedAreasContainer,
            LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        return view
    }

    override fun onDetailLoaded(detailed: OoiDetailed) {
        // The conditions list is added only when there is at least one condition, this fragment is
        // attached and the slot is still empty, so a restored fragment or a repeated load never
        // stacks a second list. The flag records whether this particular call added it.
        val isAddingConditionsFragment = if ((detailed.communityInfo?.conditionCount ?: 0) > 0
            && FragmentUtils.isAttached(this) && childFragmentManager.findFragmentById(conditionsContainerId) == null) {

            val conditionsQuery = RelatedQuery.builder()
                .id(detailed.id)
                .types(RelatedQuery.Type.CONDITIONS)
                .build()

            val emptyViewCfg = EmptyViewConfiguration.builder()
                .setImageRes(com.zendelix.showcase.R.drawable.comments_empty)
                .setText(getString(R.string.notice_no_comments))
                .build()

            // The list shows at most one condition, and the see-all button leads to the rest.
            val fragment = SnippetListFragment.newBuilder()
                .setRelatedQuery(conditionsQuery)
                .setEmptyViewConfiguration(emptyViewCfg)
                .setShowCopyrights(false)
                .setShowTitles(false)
                .setMaxVisibleItems(1)
                .setSwipeToRefresh(false)
                .createFragment()

            childFragmentManager.beginTransaction()
                .replace(conditionsContainerId, fragment)
                .commit()

            true
        } else {
            false
        }

        // Example: a conditionCount of 3 shows the button; a count of 1 leaves it hidden, since
        // that single item is already visible.
        if ((detailed.communityInfo?.conditionCount ?: 0) > 1) {
            seeAllButton?.visibility = View.VISIBLE
        }

        val ids = DetailedOoiUtils.collectProtectedAreaIds(detailed)
        // The divider is shown only when this call added the conditions list and at least one
        // protected area id exists.
        if (isAddingConditionsFragment && ids.size > 0) {
            infoView?.visibility = View.VISIBLE
        }

        if (ids.size > 0 && FragmentUtils.isAttached(this) && childFragmentManager.findFragmentById(protectedAreasContainerId) == null) {
            val fragment =
                OoiSnippetsGalleryFragment.newBuilder()
                    .setTitle(getString(R.string.protectedAreas))
                    .setSubtitle(getString(R.string.tour_inProtectedAreas))
                    .setAutoHideIfEmpty(true)
                    .setUseLargeHeaderPadding(true)
                    .setArgumentsFactory(
                        SnippetListFragment.newBuilder()
                            .setSnippetIdsWithLimit(ids, ids.size)
                            .setShowCopyrights(false)
                            .setShowTitles(false)
                            .setOrientation(LinearLayout.VERTICAL)
                    )
                    .build()

            // The container id, turned into a string, serves as the tag that onItemsLoaded
            // compares against to recognise the protected-areas list.
            childFragmentManager.beginTransaction().replace(protectedAreasContainerId, fragment, protectedAreasContainerId.toString()).commit()
        }
    }

    override fun onItemsLoaded(fragment: SnippetListFragment, result: PagedResult<OoiSnippet>?) {
        // We don't know which snippet list fragment was loaded here, so get the fragment tag to be sure
        var t = fragment?.tag
        val parent = fragment?.parentFragment
        if (t == null && parent is OoiSnippetsGalleryFragment) {
            t = parent.tag
        }

        // The conditions list is added without a tag and its parent is not a gallery, so only the
        // protected-areas list passes this check.
        if (t == protectedAreasContainerId.toString() && result != null) {
            val snippets = result.items ?: return
            // Only region snippets carry protected-area info; other snippet types and rules
            // without a title are left out.
            val regionSnippets = snippets.filterIsInstance<RegionSnippet>()
            val allRules = ArrayList<String?>()

            regionSnippets.forEach { regionSnippet ->
                val rules = regionSnippet.protectedAreaInfo?.rules?.mapNotNull { it.title } ?: listOf()
                allRules.addAll(rules)
            }

            // Example: two regions with rules [A, B] and [B, C] give "A<br>B<br>C" after removing
            // duplicates.
            LayoutHelper.addDescriptionHeader(
                requireContext(),
                container,
                R.string.protectedArea_rules,
                allRules.distinct().joinToString(separator = "<br>"),
                true
            )
        }
    }

    /**
     * Any list reporting a click opens the detail module for that snippet's id and type.
     */
    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        if (snippet != null) {
            navigationHost.navigate(OoiDetailsModuleFragment.newInstance(snippet.id, snippet.type), null)
        }
    }

    /**
     * Both ids are written before super so that onCreate can read them back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_CONDITIONS_FRAGMENT_CONTAINER_ID, conditionsContainerId)
        outState.putInt(STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID, protectedAreasContainerId)
        super.onSaveInstanceState(outState)
    }

    companion object {

        private const val STATE_CONDITIONS_FRAGMENT_CONTAINER_ID = "conditions_fragment_container_id"
        private const val STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID = "protected_areas_fragment_container_id"


        @JvmStatic
        fun newInstance(): CurrentInfosFragment =
            CurrentInfosFragment().apply {
                arguments = Bundle().apply {
                    // The title resource is passed as the "module_title_id" argument.
                    putInt("module_title_id", R.string.currentInfos)
                }
            }

        @JvmStatic
        fun hasConditionsOrProtectedAreas(detailed: OoiDetailed): Boolean {
            val ids = DetailedOoiUtils.collectProtectedAreaIds(detailed)
            return (!ids.isEmpty() || (detailed.communityInfo?.conditionCount ?: 0) > 0)
        }
    }

}
