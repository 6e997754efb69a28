/*
 * Fragment screen that lists the user's challenges in three groups inside a child gallery
 * fragment. onCreate obtains the view models and formatters, and onCreateView builds the toolbar,
 * pull-to-refresh and a loading view that starts out BUSY. onActivityCreated then observes two
 * LiveData sources: each challenges emission rebuilds the child fragment with an ordered id list,
 * and its commit callback clears the busy and refreshing indicators. Terms-state emissions may
 * open a tagged dialog, and the chosen button is sent back to the sign-up view model through
 * onButtonClick.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.viewmodel.ChallengeViewModel
import com.zendelix.showcase.viewmodel.SharedChallengeSignUpViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.challenge.ChallengeGoalFormatter
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.R

class MyChallengesModule : ModuleFragment(), SnippetListFragment.ItemClickListener,
        AlertDialogFragment.ButtonClickListener {

    private lateinit var viewModel: ChallengeViewModel
    private lateinit var sharedChallengeSignUpViewModel: SharedChallengeSignUpViewModel

    private lateinit var sdkHelper: OoiFormatter
    private lateinit var challengesUtils: ChallengeGoalFormatter

    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are requested with this fragment as the owner, so they live as long as
        // this fragment instance.
        viewModel = ViewModelProvider(this).get(ChallengeViewModel::class.java)
        sharedChallengeSignUpViewModel = ViewModelProvider(this).get(SharedChallengeSignUpViewModel::class.java)
        sdkHelper = OoiFormatter.create(requireContext())
        challengesUtils = ChallengeGoalFormatter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_my_challenges_module, inflater, container)

        val toolbar = viewBinder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar?.inflateMenu(R.menu.challenges_menu)
        // Of the inflated menu, my_challenge_menu stays hidden; only all_challenge_menu is acted
        // on in onToolbarMenuItemClick.
        toolbar?.menu?.findItem(R.id.my_challenge_menu)?.isVisible = false
        toolbar?.setOnMenuItemClickListener { item -> onToolbarMenuItemClick(item) }

        swipeRefreshLayout = viewBinder.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.let { swipeRefreshLayout ->
            swipeRefreshLayout.setDistanceToTriggerSync(DisplayUtils.dpToPx(requireContext(), 180f))
        }
        swipeRefreshLayout?.setOnRefreshListener { this@MyChallengesModule.onRefresh() }

        loadingStateView = viewBinder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener { view -> this@MyChallengesModule.onReloadClicked(view) }
        // Stays BUSY until the first challenge list is committed and resetLoadingState sets it to
        // IDLE.
        loadingStateView?.state = LoadingStateView.State.BUSY

        return viewBinder.root.also { onViewAttached(it) }
    }

    /**
     * Returns true to consume the click only for all_challenge_menu, which pushes the recommended
     * challenges screen; any other item returns false.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.all_challenge_menu) {
            AnalyticsTracker.trackAllChallengesClick()
            navigationHost.push(RecommendedChallengesFragment.newInstance(), null)
            return true
        }
        return false
    }

    private fun onRefresh() = viewModel.refresh()

    /**
     * Sets BUSY again, and it stays that way until the next emission's transaction commits.
     */
    private fun onReloadClicked(view: View) {
        viewModel.reload()
        loadingStateView?.state = LoadingStateView.State.BUSY
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and re-register when it is recreated.
        viewModel.challenges().observe(viewLifecycleOwner, Observer { ooiList: List<OoiDetailed>? -> this.showChallenges(ooiList) })
        sharedChallengeSignUpViewModel.termsState().observe(viewLifecycleOwner) { state -> onTermsStateChanged(state) }
    }

    /**
     * A dialog is shown only for a non-null state that asks for it; if createDialog returns null,
     * nothing is shown.
     */
    private fun onTermsStateChanged(state: SharedChallengeSignUpViewModel.TermsState?) {
        if (state != null && state.shouldShowDialog()) {
            state.createDialog(requireContext())?.let { dialog ->
                showDialog(dialog, TERMS_DIALOG_TAG)
            }
        }
    }

    private fun showChallenges(ooiList: List<OoiDetailed>?) {
        // Child fragment transactions need an attached fragment, so late emissions are ignored.
        if (!FragmentUtils.isAttached(this)) return

        val fragmentTransaction = childFragmentManager.beginTransaction()

        // Running challenges that are not yet complete, highest progress first
        val running = ooiList
                ?.filter { ooi -> (ooi as Challenge).isRunning && (challengesUtils.participantProgress(ooi.challengeParticipant) ?: 100) < 100 }
                ?.sortedWith(Comparator { first, second ->
                    compareValues(challengesUtils.participantProgress((second as Challenge).challengeParticipant),
                                  challengesUtils.participantProgress((first as Challenge).challengeParticipant))
                })
                ?.mapNotNull { ooi -> ooi.id }

        // Open challenges are ordered by ChallengeComparator; ids that are null are dropped, as in
        // the other groups.
        val open = ooiList
                ?.filter { ooi -> challengesUtils.isOpen(ooi as Challenge) }
                ?.sortedWith(ChallengeComparator())
                ?.mapNotNull { ooi -> ooi.id }

        // Finished challenges come last in the combined list, ordered by
        // FinishedChallengeComparator.
        val finished = ooiList
                ?.filter { ooi -> (ooi as Challenge).isFinished }
                ?.sortedWith(FinishedChallengeComparator())
                ?.mapNotNull { ooi -> ooi.id }

        // The ids are joined in the order running, open, finished, and replace swaps out whichever
        // gallery fragment the previous emission placed under the same tag.
        fragmentTransaction.replace(R.id.my_challenges_container,
                OoiSnippetsGalleryFragment.newBuilder()
                        .setUseLargeHeaderPadding(true)
                        .setArgumentsFactory(createSnippetFragment((running.orEmpty() + open.orEmpty() + finished.orEmpty())))
                        .build(), MY_CHALLENGES_FRAGMENT_TAG)

        // Runs once the transaction has been committed, so the spinners clear only after the new
        // list is in place, whether the load came from the first open, a pull-to-refresh or a
        // reload.
        fragmentTransaction.runOnCommit { this@MyChallengesModule.resetLoadingState() }

        // Attachment is checked again just before commit, because committing from a detached
        // fragment's child manager is not allowed.
        if (FragmentUtils.isAttached(this)) {
            fragmentTransaction.commit()
        }
    }

    private fun resetLoadingState() {
        loadingStateView?.state = LoadingStateView.State.IDLE
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Swipe-to-refresh is turned off in the inner list because this module's own
     * SwipeRefreshLayout already drives refresh via onRefresh; the empty-view configuration
     * carries the challenges image and title text.
     */
    private fun createSnippetFragment(ids: List<String>): SnippetListFragment.Builder {
        return SnippetListFragment.builder()
                .setSnippetIds(ids)
                .setMode(1)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setItemInteraction(true, false)
                .setAdsEnabled(false)
                .setOrientation(RecyclerView.VERTICAL)
                .setEmptyViewConfiguration(EmptyViewConfiguration.builder()
                                                   .setImageRes(R.drawable.ic_challenges_empty)
                                                   .setShowAd(false)
                                                   .setText(requireContext().getString(com.zendelix.showcase.R.string.challenges_empty_title)).build())

    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    /**
     * Only the terms dialog is handled: the positive button records acceptance, and any other
     * button value records it as not accepted.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (TERMS_DIALOG_TAG == fragment.tag) {
            sharedChallengeSignUpViewModel.setTermsAccepted(which == DialogInterface.BUTTON_POSITIVE)
        }
    }

    /**
     * newInstance stores the module title string resource under "module_title_id" in the fragment
     * arguments.
     */
    companion object Factory {
        const val TERMS_DIALOG_TAG = "terms_conditions_dialog"
        const val MY_CHALLENGES_FRAGMENT_TAG = "my_challenges_fragment"

        @JvmStatic
        fun newInstance(): MyChallengesModule {
            val bundle = Bundle()
            bundle.putInt("module_title_id", com.zendelix.showcase.R.string.challenges_title_mychallenges)

            val fragment = MyChallengesModule()
            fragment.arguments = bundle
            return fragment
        }
    }
}
