/*
 * Shows a challenges screen with a horizontal gallery of featured challenges from a
 * ViewModel-supplied project page, a vertical list of all challenges, a filter panel and a filter
 * editor. Page data comes from ChallengeViewModel LiveData into updateChallengePage. That method
 * rebuilds the child fragments in one transaction when the page's hash differs from the last built
 * one, and the hash survives recreation through the saved state. Filter callbacks rewrite the list
 * fragment's argument bundle through its builder and then call reload. A shared sign-up ViewModel
 * drives a terms dialog, and the dialog's button result is passed back to that ViewModel.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.architecture.livedata.CurrentUserHolder
import com.zendelix.showcase.viewmodel.ChallengeViewModel
import com.zendelix.showcase.viewmodel.SharedChallengeSignUpViewModel
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.projectpage.ProjectPageAction
import com.zendelix.showcase.content.projectpage.ProjectPageActionListener
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.search.filter.FilterItem
import com.zendelix.showcase.search.filter.FilterPanelFragment
import com.zendelix.showcase.search.filter.FilterSuggestionItem
import com.zendelix.showcase.R

/**
 * A module which shows the featured challenges and a filterable list of all challenges.
 */
class RecommendedChallengesFragment : ModuleFragment(), ImageSliderFragment.OnImageClickListener, ProjectPageActionListener, SnippetListFragment.LoadListener, SnippetListFragment.ItemClickListener, AlertDialogFragment.ButtonClickListener, FilterModuleFragment.FilterApplyListener, FilterPanelFragment.FilterPanelListener {
    /**
     * Supplies the project page LiveData and the refresh and reload calls; it is created in
     * onCreate, so it exists before onActivityCreated observes it.
     */
    private lateinit var viewModel: ChallengeViewModel
    private lateinit var sharedChallengeSignUpViewModel: SharedChallengeSignUpViewModel
    private lateinit var sdkProvider: OoiFormatter

    /**
     * Last page delivered by the ViewModel, or null before the first delivery or after a failed
     * one; featured-click tracking and project page actions read it.
     */
    private var challengePage: ProjectPage? = null
    /**
     * Hash of the page the children were last built for, with 0 after a null page; it is saved and
     * restored so that an unchanged page after recreation does not tear down the restored
     * children.
     */
    private var lastLoadedPageHash: Int = 0
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var toolbar: Toolbar? = null
    private var filterPanelContainer: View? = null

    /**
     * Looked up by tag on every access instead of being held, so it follows fragments that the
     * manager restores; null while detached or before the list has been added.
     */
    private val snippetsFragment: SnippetListFragment?
        get() = if (FragmentUtils.isAttached(this)) {
            childFragmentManager.findFragmentByTag(TAG_ALL_CHALLENGES_FRAGMENT) as SnippetListFragment?
        } else null

    private val filterPanel: FilterPanelFragment?
        get() = if (FragmentUtils.isAttached(this)) {
            childFragmentManager.findFragmentByTag(TAG_FILTER_PANEL_FRAGMENT) as FilterPanelFragment?
        } else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ChallengeViewModel::class.java)
        sharedChallengeSignUpViewModel =
            ViewModelProvider(this).get(SharedChallengeSignUpViewModel::class.java)
        sdkProvider = OoiFormatter.create(requireContext())

        // Gives instances not made through newInstance an empty argument bundle instead of none.
        if (arguments == null) {
            arguments = Bundle()
        }

        // Restore the hash of the last loaded page from the saved instance state:
        lastLoadedPageHash =
            savedInstanceState?.getInt("state_last_loaded-project_page_hash_code", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binder = ViewBinder.inflate(
            R.layout.fragment_challenges_recommended_module,
            inflater,
            container
        )

        toolbar = binder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar?.let {
            setupToolbar(it)
            setupMyChallengesMenu(it)
        }

        // A 180dp pull distance is needed before a refresh fires; the spinner is only cleared by
        // showLoadedState after the next page commit.
        swipeRefreshLayout = binder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .also { refreshLayout ->
                refreshLayout?.setDistanceToTriggerSync(
                    DisplayUtils.dpToPx(
                        requireContext(),
                        180f
                    )
                )
                refreshLayout?.setOnRefreshListener { viewModel.refresh() }
            }

        // Starts BUSY and stays so until a committed page update sets IDLE or ERRONEOUS; the
        // reload button goes to retryLoading.
        loadingStateView = binder.findView<LoadingStateView>(R.id.loading_state).also { view ->
            view?.setOnReloadClickListener(this::retryLoading)
            view?.setState(LoadingStateView.State.BUSY)
        }

        filterPanelContainer = binder.findView(R.id.filter_panel_container)

        onViewAttached(binder.root)

        return binder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are registered here, after the views exist, so the page callbacks can find the
        // containers and the loading view.
        viewModel.pageData().observe(lifecycleOwner) { updateChallengePage(it) }

        sharedChallengeSignUpViewModel.termsState().observe(lifecycleOwner) { handleSignUpResult(it) }
    }

    /**
     * A dialog appears only when the state asks for it and can build one; the tag lets
     * onButtonClick recognise the result.
     */
    private fun handleSignUpResult(state: SharedChallengeSignUpViewModel.TermsState?) {
        if (state != null && state.shouldShowDialog()) {
            val dialog = state.createDialog(requireContext())
            if (dialog != null) {
                showDialog(dialog, TAG_TERMS_AND_CONDITIONS)
            }
        }
    }

    /**
     * Featured status is found by comparing the snippet id with the non-null ids of the page's
     * featured snippets: with featured ids a and b, clicking b is tracked, and with no page
     * nothing is tracked. Navigation happens in every case.
     */
    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        val isFeaturedAction =
            challengePage?.featured?.mapNotNull { it.id }?.contains(snippet.id) ?: false

        if (isFeaturedAction) {
            AnalyticsTracker.trackFeaturedClick()
        }

        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    override val isToolbarEnabled: Boolean = false

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("state_last_loaded-project_page_hash_code", lastLoadedPageHash)
        super.onSaveInstanceState(outState)
    }

    /**
     * Given the same page twice, the second call finds an equal hash, removes and replaces
     * nothing, and only commits the callback that sets the idle state. A null page forces a
     * rebuild: all children are removed, the hash resets to 0, the error state is shown, and the
     * all-challenges list is still added.
     */
    private fun updateChallengePage(page: ProjectPage?) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Only rebuild the children when the page has changed
        val reloadData = (page == null || page.hashCode() != lastLoadedPageHash)

        lastLoadedPageHash = page?.hashCode() ?: 0
        challengePage = page

        if (reloadData) {
            // Remove all children
            for (fragment in fragmentManager.fragments.toList()) {
                transaction.remove(fragment)
            }
        }

        if (page != null) {
            // Featured section
            if (page.featured.isNotEmpty()) {
                val featuredSnippetsFragment = OoiSnippetsGalleryFragment.newBuilder()
                    .setArgumentsFactory(
                        SnippetListFragment.builder()
                            .setMode(12)
                            .setSnippetIds(CollectionUtils.asIdList(page.featured))
                            .setCompact(true)
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(0)
                    )
                    .build()

                // The gallery fragment is built on every call but only placed when the children
                // are being rebuilt.
                if (reloadData) {
                    transaction.replace(
                        R.id.featured_content_header_container,
                        featuredSnippetsFragment,
                        TAG_FEATURED_CHALLENGES_FRAGMENT
                    )
                }
            }

            // runOnCommit switches the loading view only once the transaction has run, so the
            // content is in place before the busy state ends.
            transaction.runOnCommit { this.showLoadedState() }
        } else {
            transaction.runOnCommit { this.showErrorState() }
        }

        if (reloadData) {
            // The base query restricts results to challenges; the fully translated language is
            // then set on a copy of it.
            val filterQuery = FilterQueryX.builder().type(SearchType.CHALLENGE).build()
            // Users hiding untranslated content only get challenges fully translated into the app language
            val showTranslations: Boolean = CurrentUserHolder.getInstance(requireActivity().application).value?.accountSettings?.translationPreference == TranslationPreference.HIDE_UNTRANSLATED
            val filteredQuery =
                if (showTranslations) filterQuery.newBuilder().fullyTranslatedLanguage(requireContext().resources.getString(R.string.app__system_language_code)).build()
                else filterQuery.newBuilder().fullyTranslatedLanguage("").build()
            transaction.replace(
                R.id.all_challenges_content_container,
                SnippetListFragment.builder()
                    .setFilterQuery(filteredQuery)
                    .setMode(1)
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled(false)
                    .setItemInteraction(true, false)
                    .setAdsEnabled(false)
                    .setOrientation(RecyclerView.VERTICAL)
                    .createFragment(),
                TAG_ALL_CHALLENGES_FRAGMENT
            )
        }

        // Attachment is checked again before committing; commitAllowingStateLoss lets a LiveData
        // update that arrives after the state was saved still apply without throwing.
        if (FragmentUtils.isAttached(this)) {
            transaction.commitAllowingStateLoss()
        }
    }

    private fun showErrorState() {
        loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
    }

    private fun showLoadedState() {
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Inflates the challenges menu and hides the all-challenges entry, since this screen already
     * shows all challenges.
     */
    @JvmName("setupChallengesToolbar")
    private fun setupToolbar(toolbar: Toolbar) {
        toolbar.inflateMenu(R.menu.challenges_menu)
        toolbar.menu?.findItem(R.id.all_challenge_menu)?.isVisible = false
    }

    /**
     * The my-challenges item needs a login first: a signed-in user goes to the my-challenges
     * module, otherwise the community screen opens. Only this item is reported as handled.
     */
    private fun setupMyChallengesMenu(toolbar: Toolbar) {
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.my_challenge_menu -> {
                    FragmentLauncher.requireLogin(this) { signedIn: Boolean ->
                        if (signedIn) {
                            AnalyticsTracker.trackMyChallenges()
                            navigationDelegate.navigateTo(MyChallengesModule.newInstance(), null)
                        } else {
                            NavigationActions.showCommunity(this)
                        }
                    }
                    return@setOnMenuItemClickListener true
                }
            }

            return@setOnMenuItemClickListener false
        }
    }

    /**
     * Sets the view back to BUSY; the next page delivery through updateChallengePage moves it to
     * IDLE or ERRONEOUS again.
     */
    private fun retryLoading(view: View) {
        viewModel.reload()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
    }

    override fun onImageClick(
        fragment: ImageSliderFragment,
        images: List<Image>,
        image: Image
    ) {
        ImageSliderFragment.openImageDetail(this, fragment, images, image)
    }

    /**
     * Actions are dropped until a page has been loaded.
     */
    override fun onProjectPageAction(action: ProjectPageAction) {
        challengePage?.let { page -> action.perform(this, page, null) }
    }

    /**
     * Only the terms dialog is handled: the positive button counts as accepted, and any other
     * button counts as not accepted.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, buttonType: Int) {
        if (TAG_TERMS_AND_CONDITIONS == fragment.tag) {
            sharedChallengeSignUpViewModel.setTermsAccepted(buttonType == DialogInterface.BUTTON_POSITIVE)
        }
    }

    /**
     * Opens the filter editor only when the list is backed by a filter or repository query source;
     * it is put on the back stack so back closes it, and onFilterApplied removes it.
     */
    override fun onAddClicked() {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        val dataSource = snippetsFragment?.let { SnippetListFragment.builderFromArguments(it.arguments).dataSource } ?: return
        if (dataSource.type == OoiDataSource.OoiDataSourceType.FILTER
            || dataSource.type == OoiDataSource.OoiDataSourceType.REPOSITORY_QUERY
        ) {
            val fragment = FilterModuleFragment.newInstance(dataSource, false)

            childFragmentManager.beginTransaction()
                .add(R.id.filter_module_container, fragment, TAG_FILTER_MODULE_FRAGMENT)
                .addToBackStack(TAG_FILTER_MODULE_FRAGMENT)
                .commit()
        }
    }

    /**
     * Applies the chosen filter item to the list's current data source and returns early if any
     * step yields null. An active suggestion with exactly one regions parameter is handled apart:
     * once map interaction is available, the query's bounding box becomes the map's visible bounds
     * and the generic update below is skipped.
     */
    override fun onActionModeCreated(item: FilterItem) {
        val fragment = snippetsFragment ?: return
        val builder = fragment.arguments?.let { SnippetListFragment.builderFromArguments(it) } ?: return
        val newDataSource = item.applyTo(builder.dataSource) ?: return

        if (newDataSource.type == OoiDataSource.OoiDataSourceType.FILTER
            && newDataSource is FilterDataSource
            && !item.isReset()
            && item is FilterSuggestionItem
        ) {
            val filterQuery = newDataSource.getFilterQuery()
            val suggestion = item.getSuggestion()

            if (filterQuery != null
                && suggestion != null
                && suggestion.isActive
                && suggestion.parameters.size == 1
            ) {
                val parameters = suggestion.parameters
                if (parameters.first().name == FilterQuery.ParameterName.REGIONS.mRawValue) {
                    // The update runs inside the map callback, so the list reloads only once the
                    // visible bounds are known.
                    withMapInteraction { mapInteraction: MapBoxFragment.MapInteraction ->
                        fragment.arguments
                            ?.putAll(builder
                                .setFilterQuery(
                                    filterQuery.newBuilder()
                                        .boundingBox(mapInteraction.visibleBounds)
                                        .build()
                                )
                                .build()
                            )

                        fragment.reload()
                        navigationHost?.updateNavigationSettings()
                    }

                    return
                }
            }
        }

        // putAll writes the rebuilt builder values over the same keys in the existing bundle, so
        // reload reads the new data source.
        fragment.arguments?.putAll(builder.setDataSource(newDataSource).build())

        fragment.reload()
        navigationHost?.updateNavigationSettings()
    }

    /**
     * The filter panel is created and added on the first load and reused after that; each load
     * passes it the list's current data source and paged result.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>?) {
        (filterPanel ?: FilterPanelFragment.newInstance(false, "")?.also {
            if (FragmentUtils.isAttached(this)) {
                it.enterTransition = Fade()
                childFragmentManager.beginTransaction()
                    .add(R.id.filter_panel_container, it, TAG_FILTER_PANEL_FRAGMENT)
                    .commit()
            }
        })?.setData2(
            SnippetListFragment.builderFromArguments(fragment.arguments).dataSource,
            pagerData
        )

        // Navigation settings are refreshed and the map sheet hidden after every load, not only
        // the first.
        navigationHost?.updateNavigationSettings()
        hideMapSheet()
    }

    /**
     * Closes the filter editor, keeps the unselected entries of the panel adapter, then stores the
     * returned data source in the list's arguments and reloads the list.
     */
    override fun onFilterApplied(fragment: FilterModuleFragment?, dataSource: OoiDataSource?) {
        removeFragment(fragment, TAG_FILTER_MODULE_FRAGMENT)

        val navigationFragment = snippetsFragment ?: return
        val builder = navigationFragment.arguments?.let { SnippetListFragment.builderFromArguments(it) } ?: return

        filterPanel?.adapter?.retainUnselected()
        navigationFragment.arguments?.putAll(builder.setDataSource(dataSource).build())

        navigationFragment.reload()
        navigationHost?.updateNavigationSettings()
    }

    companion object {
        /**
         * Child fragments are found through these tags, and the filter editor also uses its tag as
         * the back stack name.
         */
        private const val TAG_FILTER_PANEL_FRAGMENT = "filter_panel_fragment"
        private const val TAG_FEATURED_CHALLENGES_FRAGMENT = "featured_challenges_fragment"
        private const val TAG_ALL_CHALLENGES_FRAGMENT = "all_challenges_fragment"
        private const val TAG_FILTER_MODULE_FRAGMENT = "filter_module_fragment"
        private const val TAG_TERMS_AND_CONDITIONS = "terms_conditions_dialog"

        /**
         * The module title string id is placed in the arguments under the module_title_id key.
         */
        @JvmStatic
        fun newInstance(): RecommendedChallengesFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", com.zendelix.showcase.R.string.challenges_allChallenges)
            val fragment = RecommendedChallengesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
