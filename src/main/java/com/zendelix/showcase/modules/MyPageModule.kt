/*
 * Builds the My Page screen as a fragment that switches between a logged-in layout and a
 * logged-out layout based on the signed-in user and the community sync state. onCreateView
 * inflates the layout, collects the quick-fact, ad, latest-tour and banner child views, and wires
 * the buttons. onActivityCreated then observes the view model's user, detail, banner and
 * sync-count data. Each user change reaches onChanged, and each community sync status reported
 * while resumed reaches onStatusChanged; these toggle the layouts, the refresh controls and one
 * shared sync snackbar, then rebind every quick-fact view. Child fragments for recently viewed
 * items, lists and media are added once and found again by tag or container, and dialog results
 * come back through onButtonClick keyed by the tag each dialog was shown with.
 */
package com.zendelix.showcase.modules

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.utils.NetworkUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.architecture.withCommunityPermission
import com.zendelix.showcase.architecture.model.SyncCount
import com.zendelix.showcase.architecture.viewmodel.MyPageViewModel
import com.zendelix.showcase.community.login.LogoutFragment
import com.zendelix.showcase.community.incentives.ViewRangerBannerBindable
import com.zendelix.showcase.community.incentives.ViewRangerBannerListener
import com.zendelix.showcase.community.latesttour.MyPageLatestTourAction
import com.zendelix.showcase.community.latesttour.MyPageLatestTourListener
import com.zendelix.showcase.community.latesttour.MyPageSnippetBindable
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageQuickFactsBindable
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment2
import com.zendelix.showcase.content.snippet.datasource.IdListDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource
import com.zendelix.showcase.content.verbose.KnowledgePageSliderFragment
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.AdManager
import com.zendelix.showcase.framework.geo.FragmentUtils
import com.zendelix.showcase.framework.geo.childViews
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.R

/**
 * Implements many callback interfaces so that child views, child fragments, dialogs and the
 * repository manager can all report back to this one fragment; most callbacks forward into
 * handleAction or NavigationActions.
 */
class MyPageModule : ModuleFragment(), Observer<User?>, RepositoryManager.SyncStatusListener, LogoutFragment.LogoutCallbacks, ViewRangerBannerListener, MyPageLatestTourListener, MyPageListener, SnippetListFragment.ItemClickListener, OoiSnippetsGalleryFragment.GalleryActionListener, SnippetListFragment2.Factory.OnActionListener, KnowledgePageSliderFragment.Listener, TransitionNames.SharedElementProvider, AlertDialogFragment.ButtonClickListener {

    /**
     * Assigned in onCreate, so reading it earlier throws for an uninitialized lateinit property;
     * onActivityCreated observes its LiveData.
     */
    private lateinit var viewModel: MyPageViewModel
    /**
     * Created once in onCreate and reused by updateCommunityViews; the detail and banner observers
     * build their own formatter on each update instead.
     */
    private lateinit var formatter: OoiFormatter

    private var toolbar: Toolbar? = null

    /**
     * Filled in onCreateView from the children of the content container first, then the header
     * container; updateCommunityViews binds each entry and getSharedElements asks each for
     * transition views. Null until the view is created.
     */
    private var contentItems: MutableList<MyPageQuickFactsBindable>? = null
    /**
     * Ad views found among the content container's children, handed to AdManager.updateAds
     * whenever a non-null user arrives.
     */
    private var adMobViews: MutableList<AdMobView>? = null
    /**
     * Only one banner view is kept; if several children match, each match overwrites the field and
     * the last in child order wins. Bound from the view model's banner data.
     */
    private var incentivesView: ViewRangerBannerBindable? = null
    /**
     * Same rule as the banner view: the last matching child wins. Bound from the view model's
     * detailed data.
     */
    private var latestTourView: MyPageSnippetBindable? = null
    /**
     * Starts disabled and is enabled only while a user is present and no non-beacon community sync
     * is running; a pull calls syncNow.
     */
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var loadingState: LoadingStateView? = null
    /**
     * This class sets its click behaviour only through setLogoutListener, once a sync count has
     * arrived.
     */
    private var logoutButton: View? = null
    /**
     * Hidden while there is no user, and disabled while a community sync runs.
     */
    private var syncButton: View? = null
    private var userProfileLink: TextView? = null

    private var loginButton: StandardButton? = null
    private var communityHeader: ImageView? = null
    private var supportServiceButton: View? = null
    private var supportTitle: TitleView? = null

    /**
     * Enabled and disabled together with the sync button, so it cannot be used while a community
     * sync is running.
     */
    private var userGroupView: View? = null

    /**
     * The one snackbar reused for sync progress, errors and pending-item notices. showSyncSnackbar
     * creates it once and afterwards only updates it, and dismissSnackbar clears it so the next
     * message creates a fresh one.
     */
    private var syncSnackbar: Snackbar? = null

    /**
     * Set when the user taps the action on the running-sync snackbar, so later progress updates
     * stay hidden; syncNow resets it so a user-started sync shows progress again.
     */
    private var syncWarningDismissed: Boolean = false

    /**
     * Last user passed to onChanged, where null means logged out. onStatusChanged and
     * updateProfileLinks read it to choose between their logged-in and logged-out branches. It is
     * not cleared in onDestroyView.
     */
    private var user: User? = null

    private var loggedInLayout: NestedScrollView? = null
    private var loggedOutLayout: NestedScrollView? = null

    /**
     * Kept so scrollToSection can look up section views after onCreateView has returned.
     */
    private var binding: ViewBinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment through ViewModelProvider, so the same instance is returned
        // across configuration changes of this fragment.
        viewModel = ViewModelProvider(this).get(MyPageViewModel::class.java)
        formatter = OoiFormatter.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stores the binding in the field while keeping a local non-null reference for the lookups
        // below.
        val binding = ViewBinder.inflate(R.layout.fragment_my_page_module, inflater, container).also { this.binding = it }

        toolbar = binding.findView<Toolbar>(R.id.toolbar).also { setupToolbar(it) }
        loadingState = binding.findView(R.id.loading_state)
        // Busy until the first user value arrives in onChanged, which switches it to idle.
        loadingState?.state = LoadingStateView.State.BUSY

        loggedInLayout = binding.findView(R.id.layout_logged_in)

        swipeRefresh = binding.findView(R.id.swipe_refresh_layout)
        // The pull must travel 600 pixels before a refresh triggers.
        swipeRefresh?.setDistanceToTriggerSync(600)
        // Stays disabled until onChanged or onStatusChanged decides that a user is logged in.
        swipeRefresh?.isEnabled = false
        swipeRefresh?.setOnRefreshListener { syncNow() }

        contentItems = mutableListOf<MyPageQuickFactsBindable>()
        adMobViews = arrayListOf()

        // Each child is checked against every interface below, so a view that implements several
        // of them is registered in each role.
        contentContainer = binding.findView<ViewGroup>(R.id.content_container)?.also { container ->
            container.childViews?.forEach {
                if (it is MyPageQuickFactsBindable) {
                    contentItems?.add(it)
                    it.setListener(this)
                }

                if (it is AdMobView) {
                    adMobViews?.add(it)
                }

                if (it is MyPageSnippetBindable) {
                    latestTourView = it
                    it.setListener(this)
                }

                if (it is ViewRangerBannerBindable) {
                    incentivesView = it
                    it.setListener(this)
                }
            }
        }

        // Header children are taken only as quick-fact views, appended after those from the
        // content container; ads, banner and tour views are not looked for here.
        binding.findView<ViewGroup>(R.id.content_header_container)?.also { container ->
            container.childViews?.forEach {
                if (it is MyPageQuickFactsBindable) {
                    contentItems?.add(it)
                    it.setListener(this)
                }
            }
        }

        userGroupView = binding.findView(R.id.view_usergroup)
        // Kept disabled until onStatusChanged sees a logged-in status with no running sync.
        userGroupView?.isEnabled = false

        userProfileLink = binding.findView(R.id.user_public_profile_link)
        loginButton = binding.findView(R.id.my_page_login_button)
        // Shows or hides the profile link and login button from the current user field, which can
        // still hold a user from an earlier view of this fragment; it is called again at the end
        // of this method.
        updateProfileLinks()

        syncButton = binding.findView(R.id.button_synchronize)
        syncButton?.setOnClickListener { syncNow() }

        supportServiceButton = binding.findView(R.id.button_support_service)
        supportTitle = binding.findView(R.id.title_support_service)

        // The support URL string is looked up by name. A build without that resource yields 0, so
        // the support button and its title are hidden instead of wired.
        val feedbackResourceId = ResourceUtils.getResourceId(requireContext(), "support__general_url", "string")
        if (feedbackResourceId != 0) {
            supportServiceButton?.setOnClickListener { openSupportUrl(feedbackResourceId) }
            supportTitle?.visibility = View.VISIBLE
        } else {
            supportTitle?.visibility = View.GONE
            supportServiceButton?.visibility = View.GONE
        }

        val createListButton = binding.findView<StandardButton>(R.id.button_create_list)
        createListButton?.setOnClickListener { handleAction(MyPageAction.CREATE_BASKET) }
        // The create-list button's enabled state follows the result of the community permission
        // check.
        withCommunityPermission { allowed: Boolean ->
            createListButton?.isEnabled = allowed
        }

        // Hidden until setLoading(false) in onChanged shows it; INVISIBLE keeps its layout space
        // while hidden.
        contentContainer?.visibility = View.INVISIBLE

        logoutButton = binding.findView(R.id.my_page_logout)

        loggedOutLayout = binding.findView(R.id.layout_logged_out)

        communityHeader = binding.findView(R.id.my_page_community_header)
        // In landscape the header image is removed unless the activity needs side padding.
        if (LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.needsSidePadding(requireActivity())) {
            communityHeader?.visibility = View.GONE
        }

        val registerHeader = binding.findView<TextView>(R.id.text_register_header)
        // The register header appears only in builds where the destination app flag is set.
        registerHeader?.visibility = if (resources.getBoolean(R.bool.destination_app__enabled)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding.findView<StandardButton>(R.id.button_sign_in).apply {
            setOnClickListener { handleAction(MyPageAction.OPEN_LOGIN) }
        }

        binding.findView<StandardButton>(R.id.button_register).apply {
            // When the destination app flag is off, the register header above is gone and the
            // button gets a 44 dp top margin instead, converted to pixels.
            if (!resources.getBoolean(R.bool.destination_app__enabled)) {
                (layoutParams as? LinearLayout.LayoutParams)?.topMargin = DisplayUtils.dpToPx(requireContext(), 44f)
            }

            setOnClickListener {
                // Registration opens only when online. Offline, a plain OK dialog is shown with a
                // null tag, so onButtonClick ignores its button.
                if (NetworkUtils.isOnline(context)) {
                    handleAction(MyPageAction.OPEN_REGISTER)
                } else {
                    val wording = getString(R.string.no_internet_connect)
                    val dialog = AlertDialogFragment.newBuilder()
                        .message(wording)
                        .positiveButton(getString(R.string.ok))
                        .build()

                    showDialog(dialog, null)
                }
            }

            // The callback receives the named string resource's value and makes it the button's
            // text.
            ResourceUtils.setStringOrGone(requireContext(), "customer_wording__already_registered") { string ->
                setAlreadyRegisteredText(this, string)
            }
        }

        binding.findView<StandardButton>(R.id.button_see_all_benefits).apply {
            // Hidden in destination-app builds. Otherwise it opens the community portal page in a
            // web view when online, or shows the same offline dialog as the register button.
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    if (NetworkUtils.isOnline(context)) {
                        val url = OAX(context).projectX().portalPageUrl(ProjectModuleX.PortalPage.COMMUNITY)
                        navigationDelegate.navigateTo(WebViewFragment.newInstance(url, resources.getString(R.string.community)), null)
                    } else {
                        val wording = getString(R.string.no_internet_connect)
                        val dialog = AlertDialogFragment.newBuilder()
                            .message(wording)
                            .positiveButton(getString(R.string.ok))
                            .build()

                        showDialog(dialog, null)
                    }
                }
            }
        }

        updateProfileLinks()

        onViewAttached(contentContainer)

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only between onResume and onPause, so statuses sent while
        // paused are missed; the explicit call below catches up with the current community status
        // on return.
        RepositoryManager.instance(context).registerSyncStatusListener(this)

        onStatusChanged(SyncAuthority.COMMUNITY, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
    }

    override fun onPause() {
        super.onPause()
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onDestroyView() {
        // Dismisses and nulls the shared snackbar before the view goes away, so a later view
        // creates a new snackbar instead of updating one tied to the old view.
        dismissSnackbar()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shows the busy state until the first user value reaches onChanged.
        setLoading(true)

        // This fragment is the user observer, so every user value goes to onChanged.
        viewModel.user.observe(lifecycleOwner, this)
        // A fresh formatter is built for each detail value instead of using the shared formatter
        // field.
        viewModel.detailed.observe(lifecycleOwner) { detailed: OoiDetailed? ->
            latestTourView?.bindOoi(oa(), OAGlide.with(this), OoiFormatter.create(requireContext()), detailed)
        }
        viewModel.banner.observe(lifecycleOwner) { banner: ViewRangerBanner? ->
            incentivesView?.bindBanner(oa(), OAGlide.with(this), OoiFormatter.create(requireContext()), banner)
        }
        // The logout prompt depends on whether anything is still syncing. A count of 0 or less
        // selects the basic sign-out message with OK and Cancel; any positive count, such as 2,
        // selects the alert_signout message with Yes and No.
        viewModel.syncCount.observe(lifecycleOwner) { syncCount: SyncCount ->
            val numSyncing = syncCount.countOf()
            setLogoutListener(numSyncing <= 0)
        }
    }

    /**
     * Central state switch for the page, called by the repository manager, from onResume and from
     * onChanged. It ignores other authorities, calls off the main thread, and any call made while
     * a logout fragment is present. A running sync locks the refresh controls. An idle sync either
     * shows the logged-out layout or, for a user, shows errors or pending items and refreshes
     * view-model data.
     */
    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        if (authority != SyncAuthority.COMMUNITY) {
            return
        }

        // The updates below touch views, so a status delivered on another thread is dropped;
        // onResume and onChanged re-read the current status on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return
        }

        // While the logout fragment added in onButtonClick is present, status updates are ignored,
        // so the layout and loading state stay as they are until onLogoutComplete removes it.
        if (childFragmentManager.findFragmentByTag("logout_fragment") != null) {
            return
        }

        // A sync that queried only the buddy beacon repository is treated as not running, so it
        // neither locks the controls nor shows progress. A status that queried beacons plus tours
        // is not a beacon sync.
        val beaconSync = syncStatus.queriedRepositories.size == 1 && syncStatus.queriedRepositories[0] == Repository.Type.BUDDY_BEACON

        // Any other running sync forces the logged-in layout, stops the refresh spinner and
        // disables every sync trigger on the page.
        if (syncStatus.isRunning && !beaconSync) {
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE

            swipeRefresh?.isRefreshing = false
            swipeRefresh?.isEnabled = false
            syncButton?.isEnabled = false
            userGroupView?.isEnabled = false

            // An indefinite progress snackbar capped at one line; its action sets the dismissed
            // flag, so later progress updates stay hidden until syncNow resets it.
            if (!syncWarningDismissed) {
                LayoutHelper.setMaxLines(showSyncSnackbar(syncMessageFor(syncStatus.currentRepository), true)?.setAction(R.string.showLess) {
                    syncWarningDismissed = true
                    dismissSnackbar()
                }, 1)
            }

            // During a running sync, views are rebound only when a user is known, using a freshly
            // fetched status instead of the parameter.
            user?.let {
                updateCommunityViews(it, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
            }
        } else {
            if (user == null) {
                // Logged out
                swipeRefresh?.isRefreshing = false
                swipeRefresh?.isEnabled = false
                // a sync that ran on after the sign-out showed the logged-in layout
                if (resources.getBoolean(R.bool.community__enabled)) {
                    loggedInLayout?.visibility = View.GONE
                    loggedOutLayout?.visibility = View.VISIBLE
                }

                dismissSnackbar()
            } else {
                // Logged in
                swipeRefresh?.isEnabled = true
                syncButton?.isEnabled = true
                userGroupView?.isEnabled = true

                // An error with a user-facing message replaces the snackbar content with that
                // message, up to three lines, plus a retry action. An error without a message just
                // removes the snackbar. Both error cases skip the data refresh below.
                val syncError = syncStatus.syncError
                if (syncError != null) {
                    val errorMessage = syncError.userErrorMessage(context)
                    if (errorMessage != null) {
                        val snackbar = showSyncSnackbar(errorMessage, false)
                        LayoutHelper.setMaxLines(snackbar, 3)
                        snackbar?.setAction(R.string.action_try_reload) {
                            syncNow()
                        }

                        updateCommunityViews(user, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
                    } else {
                        dismissSnackbar()
                    }
                } else {
                    val unsynced = syncStatus.unsyncedObjectIdsCount

                    // check if we are recording a track right now
                    val recording = TrackingSettings(requireContext()).isRecording()
                    // While a track is recording, one unsynced object is left out of the count: 3
                    // unsynced ids give 2 pending items while recording and 3 otherwise.
                    val pendingChallenges = if (recording) unsynced - 1 else unsynced

                    // A positive count shows a plural notice whose View action opens the
                    // pending-items module; a count of zero or less removes the snackbar.
                    if (pendingChallenges > 0 && user != null) {
                        val wording = TextBuilder.plural(requireContext(), R.plurals.sync_pending_element_quantity, pendingChallenges).build()
                        showSyncSnackbar(wording, false)?.setAction(R.string.view) {
                            val fragment = PendingSyncElementsModule.newInstance()
                            navigationDelegate.navigateTo(fragment, null)
                        }
                    } else {
                        dismissSnackbar()
                    }

                    // Only the no-error path goes on to ask the view model to refresh its sync
                    // state and data.
                    updateCommunityViews(user, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))

                    viewModel.refreshSyncState()
                    viewModel.refreshData()
                }
            }
        }
    }

    /**
     * Receives each user value from the view model. It ends the loading state, updates ads for a
     * known user, picks the layout, stores the user and sets up the sync controls. It then runs
     * onStatusChanged and rebinds the quick-fact views with the current community status.
     */
    override fun onChanged(user: User?) {
        loadingState?.state = LoadingStateView.State.IDLE

        val repositoryManager = RepositoryManager.instance(context)
        setLoading(false)

        // A missing user or membership counts as not pro. Ads are updated only for a non-null
        // user, so a logout leaves them as last set.
        val proUser = user?.membership?.isProUser == true
        if (user != null) {
            adMobViews?.let { AdManager.updateAds(context, proUser, it) }
        }

        // The logged-out layout is used only when community is enabled; with community disabled,
        // even a null user gets the logged-in layout and its child fragments.
        if (user == null && resources.getBoolean(R.bool.community__enabled)) {
            loggedInLayout?.visibility = View.GONE
            loggedOutLayout?.visibility = View.VISIBLE
        } else {
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE

            // Each of these helpers adds its child fragments only when they are not already
            // present, so repeated user updates do not stack copies.
            showRecentlyViewed()
            showBasketLists()
            showMediaTeaser()
        }

        // The field is set after the layout switch but before onStatusChanged, which reads it to
        // choose its logged-in or logged-out branch.
        if (user == null) {
            this.user = null
            syncButton?.visibility = View.GONE
            swipeRefresh?.isEnabled = false
        } else {
            this.user = user
            syncButton?.visibility = View.VISIBLE
            swipeRefresh?.isEnabled = true
        }

        // Both calls fetch the sync status again. onStatusChanged can return early, so the
        // explicit rebind afterwards ensures the quick-fact views always receive the new user.
        onStatusChanged(SyncAuthority.COMMUNITY, repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY))
        updateCommunityViews(user, repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY))
    }

    /**
     * Removes the finished logout fragment, which ends onStatusChanged's ignoring of updates;
     * commitAllowingStateLoss lets the removal go through even after state has been saved. Nothing
     * happens while this fragment is detached.
     */
    override fun onLogoutComplete(fragment: LogoutFragment, result: LogoutResult) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Every MyPageAction is opened with the current user and the shared transition views collected
     * from the quick-fact items.
     */
    override fun handleAction(action: MyPageAction) {
        action.open(this, user, getSharedElements())
    }

    override fun onAction(fragment: SnippetListFragment2) {
        NavigationActions.showSnippetPairList(this, fragment)
    }

    /**
     * The media teaser is recognised by the tag showMediaTeaser added it with and opens the images
     * action; every other gallery goes to the generic snippet list.
     */
    override fun onActionRequested(fragment: OoiSnippetsGalleryFragment) {
        if ("media_gallery_teaser" == fragment.tag) {
            handleAction(MyPageAction.OPEN_IMAGES)
        } else {
            NavigationActions.showSnippetList(this, fragment)
        }
    }

    /**
     * Collects shared-element pairs from each quick-fact view that also provides them, in
     * contentItems order; extras are passed through unchanged and null results are skipped.
     * Returns an empty list before the view exists.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val elements: MutableList<Pair<View, String>> = mutableListOf<Pair<View, String>>()
        contentItems?.forEach {
            if (it is TransitionNames.SharedElementProvider) {
                it.getSharedElements(*extras)?.also { p2s ->
                    elements.addAll(p2s)
                }
            }
        }
        return elements
    }

    override fun onItemClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.showSnippetFromFragment(fragment, snippet)
    }

    override fun onLatestTourAction(action: MyPageLatestTourAction, detailed: OoiDetailed?) {
        action.open(this, detailed)
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        // The tags compared here are the ones passed to showDialog when each dialog is
        // shown. Dialogs shown with a null tag fall through and do nothing here.
        when (fragment.tag) {
            "logout_dialog" -> {
                // Each known dialog is dismissed whichever button was pressed. For logout, the
                // snackbar is cleared and the loading state shown before the logout fragment is
                // added under the tag that onStatusChanged checks.
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dismissSnackbar()

                    setLoading(true)
                    childFragmentManager.beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit()
                }
            }

            "memory_sync_dialog" -> {
                // A positive answer to the low-storage warning requests the community sync that
                // syncNow held back while showing the dialog.
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
                }
            }

            "memory_low_dialog" -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handleAction(MyPageAction.OPEN_LOGIN)
                }
            }

            "memory_register_dialog" -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    handleAction(MyPageAction.OPEN_REGISTER)
                }
            }
        }
    }

    /**
     * Opens the URL in a web view titled with the welcome string, then puts the logged-in layout
     * back at the top.
     */
    override fun onUrlClicked(url: String) {
        val fragment: WebViewFragment = WebViewFragment.newInstance(url, getString(R.string.welcome), true)

        navigationDelegate.navigateTo(fragment, null)
        swipeScrollTo()
    }

    /**
     * Maps the three scroll actions to section views and smooth-scrolls the logged-in layout so
     * the section's top sits 20 dp below the visible edge; other actions only log a warning. For
     * example, a section top of 900 px on a screen where 20 dp is 60 px scrolls to 840.
     */
    fun scrollToSection(action: MyPageAction) {
        val layoutId: Int = when (action) {
            MyPageAction.SCROLL_TO_BASKETS -> R.id.my_page_own_lists_container
            MyPageAction.SCROLL_TO_CONTRIBUTIONS -> R.id.my_page_lower_additional_buttons_view
            MyPageAction.SCROLL_TO_MEDIA -> R.id.my_page_media_gallery_teaser
            else -> 0
        }

        // 0 serves as the no-section marker because it is never a valid resource id.
        if (layoutId == 0) {
            Logger2.warn(javaClass.name, "Action is not implemented yet or action is not a scroll action!")
        } else {
            binding?.findView<View?>(layoutId)?.let { view ->
                val pdPx = DisplayUtils.dpToPx(requireContext(), 20f)
                loggedInLayout?.smoothScrollTo(0, view.top - pdPx)
            }
        }
    }

    // Private helper methods

    private fun swipeScrollTo() {
        // Jumps to the top at once, unlike the smooth scroll in scrollToSection.
        loggedInLayout?.scrollTo(0, 0)
    }

    /**
     * Binds every quick-fact view with the shared formatter and one image request manager, then
     * refreshes the profile links; the user may be null for the logged-out page.
     */
    private fun updateCommunityViews(user: User?, syncStatus: SyncStatus) {
        val requests = OAGlide.with(this)
        contentItems?.forEach {
            it.bind(oa(), requests, formatter, user, syncStatus)
        }

        updateProfileLinks()
    }

    /**
     * Show or hide the user profile link.
     */
    private fun updateProfileLinks() {
        // With no user, the login button is shown only in destination-app builds; otherwise its
        // visibility is left unchanged.
        if (user != null) {
            userProfileLink?.setOnClickListener { handleAction(MyPageAction.OPEN_PROFILE) }
            userProfileLink?.visibility = View.VISIBLE
            loginButton?.visibility = View.GONE
        } else {
            userProfileLink?.visibility = View.GONE
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                loginButton?.visibility = View.VISIBLE
                loginButton?.setOnClickListener { handleAction(MyPageAction.OPEN_LOGIN) }
            }
        }
    }

    /**
     * Does nothing until both the content container and the loading view exist, so calls made
     * before onCreateView are ignored.
     */
    private fun setLoading(loading: Boolean) {
        val contentView = contentContainer
        val loadingView = loadingState

        if (contentView == null || loadingView == null) {
            return
        }

        if (loading) {
            contentView.visibility = View.INVISIBLE
            loadingView.state = LoadingStateView.State.BUSY
        } else {
            contentView.visibility = View.VISIBLE
            loadingView.state = LoadingStateView.State.IDLE
        }
    }

    /**
     * Both branches use the logout_dialog tag, so onButtonClick handles them the same way; only
     * the wording and button labels differ. Each call replaces the previous click listener.
     */
    private fun setLogoutListener(enabled: Boolean) {
        if (enabled) {
            logoutButton?.setOnClickListener {
                showDialog(AlertDialogFragment.newBuilder()
                    .message(resources.getString(R.string.alert_signout_basic))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build(), "logout_dialog")
            }
        } else {
            logoutButton?.setOnClickListener {
                showDialog(AlertDialogFragment.newBuilder()
                    .message(resources.getString(R.string.alert_signout))
                    .positiveButton(getString(R.string.yes))
                    .negativeButton(getString(R.string.no))
                    .build(), "logout_dialog")
            }
        }
    }

    /**
     * Starts a user-triggered community sync from the refresh gesture or the sync button. Without
     * permission to sync images on mobile data and without Wi-Fi, it shows a toast and still
     * continues. On low storage, the warning dialog is shown once and the sync waits for its
     * positive button; while storage stays low, later calls sync straight away.
     */
    private fun syncNow() {
        // A user-started sync shows progress again even if the user hid it earlier.
        syncWarningDismissed = false

        if (!RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)) {
            if (!ConnectivityUtils.isWifiAvailable(requireContext())) {
                val toast = android.widget.Toast.makeText(context, R.string.sync_error_need_wifi, android.widget.Toast.LENGTH_LONG)
                // The toast sits centred, 120 dp above the bottom edge.
                toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPx(requireContext(), 120f))
                toast.show()
            }
        }

        val settingsStore = SettingsStore(requireContext())
        val lowStorage = MemoryHelper.isLowStorage(requireContext())

        // The stored key means the warning was already shown during this low-storage period; it is
        // stored before the dialog opens, so a second tap cannot show it twice.
        if (lowStorage && !settingsStore.contains("memory_sync_dialog")) {
            settingsStore.put("memory_sync_dialog")
            AnalyticsTracker.trackLowStorage()

            val dialog = AlertDialogFragment.newBuilder()
                .message(getString(R.string.android_insufficient_space))
                .checkBox(true)
                .cancelable(true)
                .positiveButton(getString(R.string.insufficient_space_confirm))
                .build()

            showDialog(dialog, "memory_sync_dialog")
        } else {
            // Clearing the key once storage is fine again lets the warning reappear the next time
            // storage runs low.
            if (!lowStorage) {
                settingsStore.remove("memory_sync_dialog")
            }

            RepositoryManager.instance(context).requestCommunitySync(SyncTrigger.USER)
        }
    }

    /**
     * Opens the support URL with any app that handles it; if none exists, the
     * ActivityNotFoundException is caught and a toast with the unknown string is shown.
     */
    private fun openSupportUrl(resId: Int) {
        val url = resources.getString(resId)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, com.zendelix.showcase.R.string.unknown, Toast.LENGTH_LONG).show()
        }
    }

    private fun setAlreadyRegisteredText(button: StandardButton, text: String) {
        button.text = text
    }

    /**
     * Adds the horizontal recently-viewed gallery once, checked by container id rather than by
     * tag; the gallery hides itself when empty.
     */
    private fun showRecentlyViewed() {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        if (childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container) != null) {
            return
        }

        val fragment = OoiSnippetsGalleryFragment.newBuilder()
            .setTitle(getString(R.string.recentlyViewed))
            .setAutoHideIfEmpty(true)
            .setShowButton(true)
            .setSnippetsBuilder(
                SnippetListFragment.builder()
                    .setMaxVisibleItems(5)
                    .setBackgroundColorResId(R.color.oa_gray_background)
                    .setOrientation(0)
                    .setBasketId(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
            )
            .build()

        childFragmentManager.beginTransaction().replace(R.id.my_page_recently_viewed_container, fragment).commit()
    }

    /**
     * Each list section is added only when no fragment with its tag exists, so repeated onChanged
     * calls keep the existing ones.
     */
    private fun showBasketLists() {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        if (childFragmentManager.findFragmentByTag("system_lists") == null) {
            showSystemBaskets()
        }

        if (childFragmentManager.findFragmentByTag("own_lists") == null) {
            showOwnBaskets()
        }

        if (childFragmentManager.findFragmentByTag("starred_lists") == null) {
            showStarredBaskets()
        }
    }

    /**
     * Shows the default and my-map baskets by fixed local id in a vertical list without its own
     * action button.
     */
    private fun showSystemBaskets() {
        // System lists are only 2
        val dataSource = IdListDataSource(listOf(*arrayOf(
                BasketsRepository.BasketId.DEFAULT.localId,
                BasketsRepository.BasketId.MY_MAP.localId)))

        val fragment = OoiSnippetsGalleryFragment
            .newBuilder()
            .setTitle(getString(R.string.community_myCollections))
            .setAutoHideIfEmpty(true)
            .setShowButton(false)
            .setMaxVisibleCount(7)
            .setSnippetsBuilder(SnippetListFragment.builder()
                .setMaxVisibleItems(11)
                .setBackgroundColorResId(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemInteraction(true, false)
                .setSwipeToRefresh(false)
                .setAdsEnabled(false)
                .setDataSource(dataSource))
            .build()

        childFragmentManager.beginTransaction().add(R.id.my_page_system_lists_container, fragment, "system_lists").commit()
    }

    private fun showOwnBaskets() {
        // Own lists are the baskets which are not system lists
        val systemBasketsDataSource = IdListDataSource(listOf(*arrayOf(
                BasketsRepository.BasketId.DONE.localId,
                BasketsRepository.BasketId.PLANNED.localId)))

        // The second list queries the basket repository excluding every predefined basket id and
        // is limited to 7 entries, while the first list shows the done and planned baskets by
        // fixed id.
        val basketsDataSource = RepositoryDataSource(
            BasketsRepositoryQuery.builder().excludeIds(BasketsRepository.BasketId.allLocalIds()).build()
        )
        basketsDataSource.setLimit(7)
        // Both lists are shown in one section; its action button reports to onAction, which opens
        // the paired list view.
        val myListsBuilder = SnippetListFragment2
            .newBuilder()
            .setTitle(getString(R.string.community_lists))
            .setAutoHideIfEmpty(true)
            .setShowButton(true)
            .setMaxVisibleCount(7)
            .setSnippetsBuilder(SnippetListFragment.builder()
                .setMaxVisibleItems(11)
                .setBackgroundColorResId(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemInteraction(true, false)
                .setSwipeToRefresh(false)
                .setAdsEnabled(false)
                .setDataSource(systemBasketsDataSource))
            .setSecondSnippetsBuilder(SnippetListFragment.builder()
                .setMaxVisibleItems(11)
                .setBackgroundColorResId(R.color.oa_white)
                .setOrientation(1)
                .clearActionMenus()
                .setItemInteraction(true, false)
                .setSwipeToRefresh(false)
                .setAdsEnabled(false)
                .setDataSource(basketsDataSource))

        childFragmentManager.beginTransaction().add(R.id.my_page_own_lists_container, myListsBuilder.build(), "own_lists").commit()
    }

    /**
     * Has no attach check of its own and is reached only through showBasketLists, which performs
     * that check first.
     */
    private fun showStarredBaskets() {
        val starredBasketsDataSource = RepositoryDataSource(
            StarredBasketsRepositoryQuery.builder().build()
        )
        starredBasketsDataSource.setLimit(7)
        val starredListsBuilder = OoiSnippetsGalleryFragment
            .newBuilder()
            .setTitle(getString(R.string.starredLists))
            .setShowButton(true)
            .setMaxVisibleCount(7)
            .setAutoHideIfEmpty(true)
            .setSnippetsBuilder(SnippetListFragment.builder()
                .setMaxVisibleItems(11)
                .setBackgroundColorResId(R.color.oa_white)
                .setOrientation(1)
                .setItemInteraction(true, false)
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setAdsEnabled(false)
                .setDataSource(starredBasketsDataSource))

        childFragmentManager.beginTransaction().add(R.id.my_page_starred_lists_container, starredListsBuilder.build(), "starred_lists").commit()
    }

    /**
     * The tag used here is the one onActionRequested compares to route the teaser's button to the
     * images action.
     */
    private fun showMediaTeaser() {
        if (!FragmentUtils.isAttached(this)) {
            return
        }

        if (childFragmentManager.findFragmentByTag("media_gallery_teaser") == null) {
            val fragment = OoiSnippetsGalleryFragment.newBuilder()
                .setTitle(getString(R.string.media))
                .setAutoHideIfEmpty(true)
                .setShowButton(true)
                .setSnippetsBuilder(
                    SnippetListFragment.builder()
                        .setMaxVisibleItems(3)
                        .setOrientation(0)
                        .setItemInteraction(true, false)
                        .setSwipeToRefresh(false)
                        .setQuery(ImagesRepositoryQuery.builder().build())
                )
                .build()

            childFragmentManager.beginTransaction().replace(R.id.my_page_media_gallery_teaser, fragment, "media_gallery_teaser").commit()
        }
    }

    /**
     * Builds the progress text for the repository being synced: the syncing prefix followed by a
     * readable name, or the raw identifier for content reach. Null or unlisted types get the
     * generic running text.
     */
    private fun syncMessageFor(repositoryType: Repository.Type?): String {
        if (repositoryType == null) return getString(R.string.sync_running)

        return when (repositoryType) {
            Repository.Type.PURCHASES -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.community_purchases).build()
            Repository.Type.USER_PROFILE -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.profile).build()
            Repository.Type.TOURS -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.tours).build()
            Repository.Type.COMMENTS -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.comments).build()
            Repository.Type.CONDITIONS -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.currentConditions).build()
            Repository.Type.BASKETS -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.lists).build()
            Repository.Type.STARRED_BASKETS -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.starredLists).build()
            Repository.Type.CONTENT_REACH -> TextBuilder.from(requireContext(), R.string.syncing).append(repositoryType.mIdentifier).build()
            Repository.Type.OFFLINE -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.offline_content).build()
            Repository.Type.IMAGES -> TextBuilder.from(requireContext(), R.string.syncing).appendRes(R.string.images).build()
            else -> getString(R.string.sync_running)
        }
    }

    /**
     * Creates the snackbar only when none exists and the fragment has a view; otherwise it updates
     * the existing one's text and duration. Returns null when there is neither a view nor a
     * snackbar yet, so callers use safe calls.
     */
    private fun showSyncSnackbar(message: String, indefinite: Boolean): Snackbar? {
        val snackbar = syncSnackbar
        if (snackbar == null) {
            view?.let { syncSnackbar = LayoutHelper.makeProgressSnackbar(requireContext(), it, message, indefinite) }
        } else {
            LayoutHelper.updateSnackbar(snackbar, message, indefinite)
        }
        return syncSnackbar
    }

    /**
     * Nulling the field after dismissal is what lets showSyncSnackbar build a new snackbar next
     * time.
     */
    private fun dismissSnackbar() {
        syncSnackbar?.let {
            it.dismiss()
            syncSnackbar = null
        }
    }

    /**
     * Only the knowledge page shown with that tag leads on to the challenges module; other sliders
     * close without navigating.
     */
    override fun onDialogClosed(fragment: KnowledgePageSliderFragment) {
        if ("challenge_knowlegde_page" == fragment.tag) {
            navigationDelegate.navigateTo(MyChallengesModule.newInstance(), null)
        }
    }

    override fun onFeatureRequested(fragment: KnowledgePageSliderFragment) {

    }

    companion object {

        /**
         * Passes the My Page title resource in the arguments under module_title_id.
         */
        @JvmStatic
        fun newInstance(): MyPageModule {
            val fragment = MyPageModule()
            val args = Bundle()
            args.putInt("module_title_id", R.string.myPage)
            fragment.arguments = args
            return fragment
        }
    }
}
