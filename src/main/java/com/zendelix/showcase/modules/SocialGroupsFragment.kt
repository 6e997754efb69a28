package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.architecture.viewmodel.SocialGroupsPageViewModel
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.geo.SocialGroupPermissions
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.R

class SocialGroupsFragment : ModuleFragment(), SnippetListFragment.ItemClickListener, OoiSnippetsGalleryFragment.GalleryActionListener {

    /**
     * Assigned in onCreate, so the refresh listener set up in onCreateView can use it without a
     * null check.
     */
    private lateinit var viewModel: SocialGroupsPageViewModel

    /**
     * Nullable because it exists only once onCreateView has run; the show methods use safe calls,
     * so a list arriving without a view does not fail on it.
     */
    private var refreshLayout: SwipeRefreshLayout? = null

    /**
     * Each limit is used both as the gallery's visible count and as the list's item cap. The
     * show-more button appears only when the list is larger than the limit, so 4 recommended
     * groups with a limit of 3 show the button, while exactly 3 do not.
     */
    private val myGroupsLimit = 3
    private val managedGroupsLimit = 3
    private val recommendedLimit = 3
    private val allGroupsLimit = 25

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment through ViewModelProvider(this).
        viewModel = ViewModelProvider(this).get(SocialGroupsPageViewModel::class.java)
        // This list holds full SocialGroup objects; showMyGroups splits it into two sections.
        viewModel.myGroups.observe(lifecycleOwner, Observer {
            showMyGroups(it)
        })
        viewModel.recommendedGroups.observe(lifecycleOwner, Observer {
            showRecommendedGroups(it)
        })
        viewModel.allGroups.observe(lifecycleOwner, Observer {
            showAllGroups(it)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_social_groups, inflater, container)
        setupToolbar(viewBinder.findView(R.id.toolbar))
        onViewAttached(viewBinder.root)

        refreshLayout = viewBinder.findView(R.id.swipe_refresh_layout)
        // Converts 180 dp to pixels and sets it as the distance the user must pull before a
        // refresh starts.
        refreshLayout?.let {
            it.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
        }
        refreshLayout?.setOnRefreshListener {
            viewModel.refresh()
        }

        return viewBinder.root
    }

    /**
     * A null list returns at once, which leaves the section unchanged and the spinner untouched.
     */
    private fun showRecommendedGroups(snippets: List<OoiSnippet>?) {
        snippets ?: return

        // Unlike the other three sections, this one stays visible when the list is empty.
        val galleryFragmentBuilder = OoiSnippetsGalleryFragment.newBuilder()
            .setTitle(getString(com.zendelix.showcase.R.string.groups_recommended_title))
            .setAutoHideIfEmpty(false)
            .setShowButton(snippets.size > recommendedLimit)
            .setMaxVisibleCount(recommendedLimit)

        // This builder is passed to the gallery as its arguments factory, so the gallery's list is
        // built with these settings and the ids added below.
        val snippetListFragmentBuilder = SnippetListFragment.newBuilder()
            .setMode(1)
            .setBackgroundColor(com.zendelix.showcase.R.color.oa_white)
            .setOrientation(1)
            .clearActionMenus()
            .setItemInteraction(true, false)
            .setSwipeToRefresh(false)
            .setAdsEnabled(false)
            .setMaxVisibleItems(recommendedLimit)

        // Ids are collected in the order the view model supplied them, and that order is the
        // display order.
        val snippetIds = ArrayList<String>()
        for (snippet in snippets) {
            snippetIds.add(snippet.id)
        }
        snippetListFragmentBuilder.setSnippetIds(snippetIds)
        galleryFragmentBuilder.setArgumentsFactory(snippetListFragmentBuilder)

        val fragment: Fragment = galleryFragmentBuilder.build()

        // The first list adds the gallery to the container; later lists replace it under the same
        // tag, so the container holds only one gallery.
        if (childFragmentManager.findFragmentByTag(RECOMMENDED_GROUPS_FRAGMENT_TAG) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.recommended_groups_list_container, fragment, RECOMMENDED_GROUPS_FRAGMENT_TAG)
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.recommended_groups_list_container, fragment, RECOMMENDED_GROUPS_FRAGMENT_TAG)
                .commit()
        }

        // The spinner is cleared only after the new gallery has been committed.
        refreshLayout?.isRefreshing = false
    }

    private fun showMyGroups(snippets: List<SocialGroup>?) {
        snippets ?: return

        // Groups the user can manage get their own section, the rest are shown as "my groups"
        val myGroups = ArrayList<SocialGroup>()
        val managedGroups = ArrayList<SocialGroup>()
        for (snippet in snippets) {
            // Each group must also be a SocialGroupSnippet, otherwise the cast throws. For
            // example, 5 groups of which 2 are manageable give 3 in myGroups and 2 in
            // managedGroups. Neither section shows a button, since 3 is not greater than 3.
            if (SocialGroupPermissions.canManage(snippet as SocialGroupSnippet, requireContext())) {
                managedGroups.add(snippet)
            } else {
                myGroups.add(snippet)
            }
        }

        // The button check uses the size of myGroups after the split, not the size of the whole
        // incoming list.
        var galleryFragmentBuilder: OoiSnippetsGalleryFragment.GalleryBuilder = OoiSnippetsGalleryFragment.newBuilder()
            .setTitle(getString(com.zendelix.showcase.R.string.groups_mygroups_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(myGroups.size > myGroupsLimit)
            .setMaxVisibleCount(myGroupsLimit)
        var snippetListFragmentBuilder: SnippetListFragment.Builder = SnippetListFragment.newBuilder()
            .setMode(1)
            .setBackgroundColor(com.zendelix.showcase.R.color.oa_white)
            .setOrientation(1)
            .clearActionMenus()
            .setItemInteraction(true, false)
            .setSwipeToRefresh(false)
            .setAdsEnabled(false)
            .setMaxVisibleItems(myGroupsLimit)
        var snippetIds = ArrayList<String>()
        for (snippet in myGroups) {
            snippetIds.add(snippet.id)
        }
        // The setters' return values are reassigned here, unlike the other show methods, which
        // ignore them.
        snippetListFragmentBuilder = snippetListFragmentBuilder.setSnippetIds(snippetIds)
        galleryFragmentBuilder = galleryFragmentBuilder.setArgumentsFactory(snippetListFragmentBuilder)
        val myGroupsFragment: Fragment = galleryFragmentBuilder.build()

        if (childFragmentManager.findFragmentByTag(MY_GROUPS_FRAGMENT_TAG) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.my_groups_list_container, myGroupsFragment, MY_GROUPS_FRAGMENT_TAG)
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.my_groups_list_container, myGroupsFragment, MY_GROUPS_FRAGMENT_TAG)
                .commit()
        }

        // Reuses the same variables for the managed section; its builder is fresh, so no settings
        // carry over from the my-groups section.
        galleryFragmentBuilder = OoiSnippetsGalleryFragment.newBuilder()
            .setTitle(getString(com.zendelix.showcase.R.string.groups_groupsImanage_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(managedGroups.size > managedGroupsLimit)
            .setMaxVisibleCount(managedGroupsLimit)
        snippetListFragmentBuilder = SnippetListFragment.newBuilder()
            .setMode(1)
            .setBackgroundColor(com.zendelix.showcase.R.color.oa_white)
            .setOrientation(1)
            .clearActionMenus()
            .setItemInteraction(true, false)
            .setSwipeToRefresh(false)
            .setAdsEnabled(false)
            .setMaxVisibleItems(managedGroupsLimit)
        // This must be a new list, because the my-groups list builder was already given the
        // previous one.
        snippetIds = ArrayList()
        for (snippet in managedGroups) {
            snippetIds.add(snippet.id)
        }
        snippetListFragmentBuilder = snippetListFragmentBuilder.setSnippetIds(snippetIds)
        galleryFragmentBuilder = galleryFragmentBuilder.setArgumentsFactory(snippetListFragmentBuilder)
        val managedGroupsFragment: Fragment = galleryFragmentBuilder.build()

        // Uses its own tag and container, so the two sections from one emission never replace each
        // other.
        if (childFragmentManager.findFragmentByTag(MANAGED_FRAGMENT_TAG) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.managed_groups_list_container, managedGroupsFragment, MANAGED_FRAGMENT_TAG)
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.managed_groups_list_container, managedGroupsFragment, MANAGED_FRAGMENT_TAG)
                .commit()
        }

        // Runs once, after both sections are committed.
        refreshLayout?.isRefreshing = false
    }

    /**
     * The all-groups section has a much larger cap of 25 before the show-more button appears.
     */
    private fun showAllGroups(snippets: List<OoiSnippet>?) {
        snippets ?: return

        val galleryFragmentBuilder = OoiSnippetsGalleryFragment.newBuilder()
            .setTitle(getString(com.zendelix.showcase.R.string.groups_allgroups_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(snippets.size > allGroupsLimit)
            .setMaxVisibleCount(allGroupsLimit)

        val snippetListFragmentBuilder = SnippetListFragment.newBuilder()
            .setMode(1)
            .setBackgroundColor(com.zendelix.showcase.R.color.oa_white)
            .setOrientation(1)
            .clearActionMenus()
            .setItemInteraction(true, false)
            .setSwipeToRefresh(false)
            .setAdsEnabled(false)
            .setMaxVisibleItems(allGroupsLimit)

        val snippetIds = ArrayList<String>()
        for (snippet in snippets) {
            snippetIds.add(snippet.id)
        }
        snippetListFragmentBuilder.setSnippetIds(snippetIds)
        galleryFragmentBuilder.setArgumentsFactory(snippetListFragmentBuilder)

        val fragment = galleryFragmentBuilder.build()

        // Always replaces; on an empty container, replace simply adds the fragment, so no tag
        // check is needed.
        childFragmentManager.beginTransaction()
            .replace(R.id.all_groups_list_container, fragment, ALL_GROUPS_FRAGMENT_TAG)
            .commit()

        refreshLayout?.isRefreshing = false
    }

    /**
     * Opens the gallery's full list, offering only the list view mode.
     */
    override fun onActionRequested(fragment: OoiSnippetsGalleryFragment) {
        NavigationActions.showSnippetList(this, fragment, arrayOf(ListMapModuleFragment.ViewMode.LIST))
    }

    /**
     * Passes the list fragment as the origin of the navigation.
     */
    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    companion object {

        /**
         * Each tag finds one section's child fragment again, which decides between add and
         * replace.
         */
        private const val RECOMMENDED_GROUPS_FRAGMENT_TAG = "recommended_groups_fragment"
        private const val MY_GROUPS_FRAGMENT_TAG = "my_groups_fragment"
        private const val MANAGED_FRAGMENT_TAG = "managed_fragment"
        private const val ALL_GROUPS_FRAGMENT_TAG = "all_groups_fragment"

        @JvmStatic
        fun newInstance(): SocialGroupsFragment {
            val bundle = Bundle()
            // The module title and the toolbar menu resource ids are passed as arguments under
            // these keys.
            bundle.putInt("module_title_id", com.zendelix.showcase.R.string.socialgroups)
            bundle.putInt("module_toolbar_menu_id", R.menu.create_social_group_menu)
            val moduleFragment = SocialGroupsFragment()
            moduleFragment.arguments = bundle
            return moduleFragment
        }
    }
}
