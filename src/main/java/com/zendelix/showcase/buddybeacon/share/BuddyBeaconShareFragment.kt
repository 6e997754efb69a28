/*
 * Builds the location-sharing screen. It holds a switch that starts or stops BuddyBeaconService, a
 * list of duration types, a grid of followers, a follow link, and an embedded watch list of
 * buddies. BuddyBeaconSettings is the source for the switch and the duration rows, and a
 * preference listener registered in onStart redraws them when their keys change. ShareViewModel
 * supplies followers and the link URL as LiveData, while the current user's membership decides
 * which sections are visible. Turning the switch goes through onCheckedChanged, then a membership
 * check, then syncBeaconService, which starts, stops or asks for confirmation. Dialog answers come
 * back in onButtonClick, matched by dialog tag, and may use the bound service to adjust a running
 * beacon.
 */
package com.zendelix.showcase.buddybeacon.share

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.text.TextBuilder
import com.zendelix.datacollector.DataCollector
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AppLogger
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.AnalyticsTracker.trackScreen
import com.zendelix.showcase.data.paging.PagedResult
import com.zendelix.showcase.dialogs.download.OfflineManager2.OfflineManagerProvider
import com.zendelix.showcase.dialogs.FragmentLauncher.requireMembership
import com.zendelix.showcase.dialogs.FragmentLauncher.loadUser
import com.zendelix.showcase.viewmodel.CurrentUserProvider
import com.zendelix.showcase.viewmodel.ShareViewModel
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings.DurationType
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.OoiSnippetsGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.geo.ImageUtils
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.settings.SettingsStore
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.skyline.misc.ScreenUtils
import com.zendelix.showcase.R

/**
 * One instance serves as the listener for both switches, follower add/remove actions, watch-list
 * clicks and every dialog's buttons, so each callback tells its sources apart by view id or by
 * dialog tag.
 */
class BuddyBeaconShareFragment : ModuleFragment(), CompoundButton.OnCheckedChangeListener,
    BuddyListAdapter.OnFollowerActionListener, SnippetListFragment.ItemClickListener,
    SnippetListFragment.LoadListener, AlertDialogFragment.ButtonClickListener {

    /**
     * Created in onCreate; being lateinit, any use before onCreate throws.
     */
    private lateinit var viewModel: ShareViewModel

    /**
     * View references are only assigned in onCreateView, and every use goes through a safe call,
     * so a callback that runs without a view does nothing to the layout.
     */
    private var statusBanner: FeatureStatusBannerView? = null
    private var contentContainer: ViewGroup? = null
    private var shareLocationLayout: ViewGroup? = null
    private var shareLocationView: TextView? = null
    private var shareLocationSwitch: SwitchCompat? = null
    private var showBuddiesSwitch: SwitchCompat? = null
    private var durationContent: ViewGroup? = null
    private var durationTypeList: ViewGroup? = null
    private var followersContent: ViewGroup? = null
    private var followerList: RecyclerView? = null
    private var followerAdapter: BuddyListAdapter? = null
    private var linkContent: ViewGroup? = null
    private var getLinkView: TextView? = null
    private var followLinkContent: ViewGroup? = null
    private var followLinkView: TextView? = null
    private var shareLinkButton: ImageButton? = null
    private var revokeLinkView: TextView? = null
    private var watchlistTitleView: TextView? = null

    /**
     * Non-null only between onServiceConnected and unbinding or disconnection. All calls on it are
     * safe calls, so without a connection, cancelling alarms, scheduling stops and updating
     * notifications are silently skipped.
     */
    private var beaconService: BuddyBeaconService? = null
    /**
     * Created in onCreate; onCreateView, the preference listener and onSearchClosed all read it,
     * so it must exist before the view is built.
     */
    private lateinit var buddyBeaconSettings: BuddyBeaconSettings
    /**
     * The duration type picked while sending, kept until the restart dialog is answered;
     * onButtonClick applies it only on a positive answer.
     */
    private var beaconDurationType: BuddyBeaconSettings.DurationType? = null
    /**
     * Copy of the ids passed to newInstance, or null when none were given.
     */
    private var ooiIds: ArrayList<String>? = null

    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            // A null key carries no preference name to match against, so nothing is refreshed for
            // it.
            if (key == null) {
                return
            }
            when (key) {
                "buddybeacon_status_active" -> {
                    // The switch is redrawn from settings with its listener detached, so this
                    // refresh never starts or stops the beacon itself.
                    updateShareLocationSwitch(buddyBeaconSettings.isSending)
                }

                "buddybeacon_pref_sending_duration", "buddybeacon_pref_sending_duration_until_interval" -> {
                    // Either duration key rebuilds every duration row, so the checkmark and the
                    // interval title and description show the stored values, for example after a
                    // stepper button writes new minutes.
                    onSearchClosed() // update duration type view
                }
            }
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // The binder is cast to BuddyBeaconService.LocalBinder, which only works when the service
        // runs in the same process and returns that binder.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to the service, keep a reference to it
            beaconService = (service as BuddyBeaconService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Called when the service's connection is lost, not on a normal unbind, so
            // unbindBeaconService clears the reference itself.
            beaconService = null
        }
    }

    companion object {
        /**
         * Bundle key for follower ids handed to newInstance; the buddies observer reads it and
         * then removes it.
         */
        private const val ARGUMENT_BUDDYBEACON_IDS = "ooi_id_list"
        /**
         * onButtonClick compares these tags with dialog.tag, so each dialog must be shown under
         * exactly its tag; showStopSendingDialog passes the same text as a literal.
         */
        private const val RESTART_CONFIRMATION_DIALOG_TAG = "restart_sending_confirmation_dialog"
        private const val STOP_SENDING_CONFIRMATION_DIALOG_TAG = "stop_sending_confirmation_dialog"
        private const val SHARE_LINK_WARNING_DIALOG_TAG = "share_link_warning_dialog"
        /**
         * Lets onCreateView find an already-restored watch list and not add a second one.
         */
        private const val BUDDY_WATCHLIST_TAG = "buddy_watchlist_fragment"

        @JvmStatic
        fun newInstance(ooiIds: List<String>?): BuddyBeaconShareFragment {
            // With a null list no argument is stored at all. A given list is copied into an
            // ArrayList because the Bundle only accepts that type.
            val args = Bundle().apply {
                ooiIds?.let {
                    putStringArrayList(ARGUMENT_BUDDYBEACON_IDS, ArrayList(it))
                }
            }
            return BuddyBeaconShareFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
        // Built here rather than in onCreateView because the preference listener and dialog
        // callbacks also rely on it.
        buddyBeaconSettings = BuddyBeaconSettings(requireContext())
        ooiIds = arguments?.getStringArrayList(ARGUMENT_BUDDYBEACON_IDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        trackScreen(null, this)
        val binder: ViewBinder = ViewBinder.inflate(R.layout.fragment_buddybeacon_module, inflater, container)

        // Toolbar
        val toolbar = binder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.buddybeacon_heading)

        statusBanner = binder.findView(R.id.feature_status_banner_view)

        // Containers
        contentContainer = binder.findView(R.id.content_container)
        durationContent = binder.findView(R.id.duration_content)
        durationTypeList = binder.findView(R.id.duration_type_list)
        // Builds the duration rows right away; it must come after durationTypeList is assigned, or
        // the rows would have no container.
        onSearchClosed()

        followersContent = binder.findView(R.id.followers_content)
        followerList = binder.findView(R.id.follower_list)
        // Column count comes from the screen width divided by the large tile width.
        followerList?.layoutManager = GridLayoutManager(context, calculateGridColumns())
        followerAdapter = BuddyListAdapter(this)
        followerAdapter?.setListener(this)
        followerList?.adapter = followerAdapter

        linkContent = binder.findView(R.id.link_content)

        getLinkView = binder.findView(R.id.get_link)
        getLinkView?.setOnClickListener { onGetLinkClicked(it) }

        followLinkContent = binder.findView(R.id.follow_link_content)
        followLinkView = binder.findView(R.id.follow_link)

        shareLinkButton = binder.findView(R.id.share_link_btn)
        shareLinkButton?.setOnClickListener { onShareLinkClicked(it) }

        revokeLinkView = binder.findView(R.id.revoke_link)
        revokeLinkView?.setOnClickListener { onRevokeLinkClicked(it) }

        shareLocationLayout = binder.findView(R.id.share_location_layout)

        shareLocationView = binder.findView(R.id.share_location)
        shareLocationView?.setOnClickListener { onShareLocationClicked(it) }

        shareLocationSwitch = binder.findView(R.id.switch_share_location)
        shareLocationSwitch?.let {
            // This does not always correspond to whether or not the beacon service is indeed active. In case
            // the service was disconnected/there is a mismatch, a dialog allows to stop the service.
            it.isChecked = buddyBeaconSettings.isSending || buddyBeaconSettings.getDurationType() == DurationType.AUTO
        }
        // The listener is attached only after the initial state is set, so restoring the switch
        // does not run onCheckedChanged and start or stop the beacon.
        shareLocationSwitch?.setOnCheckedChangeListener(this)

        showBuddiesSwitch = binder.findView(R.id.switch_show_buddies_on_map)
        showBuddiesSwitch?.let {
            // Without an attached activity or application the switch starts unchecked.
            val isShowingBuddiesOnMap = activity?.application?.let {
                OfflineManagerProvider.get(it).isShowBuddiesOnMap
            } ?: false
            it.isChecked = isShowingBuddiesOnMap
        }
        showBuddiesSwitch?.setOnCheckedChangeListener(this)

        watchlistTitleView = binder.findView(R.id.watchlist_title)
        watchlistTitleView?.setOnClickListener { onWatchlistTitleClicked(it) }

        // After recreation the child fragment manager restores the watch list under this tag, so
        // adding it again would stack a second copy.
        if (childFragmentManager.findFragmentByTag(BUDDY_WATCHLIST_TAG) == null) {
            // Add embedded "watch list"/buddies list
            val snippetListFragment: OoiSnippetsGalleryFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setArgumentsFactory(
                    SnippetListFragment.addAdView()
                        .setRepositoryQuery(BuddyBeaconRepositoryQuery.builder().build())
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setText(getString(R.string.buddybeacon_empty_watch_list_state))
                                .build()
                        )
                        .setShowCopyrights(false)
                        .setAdsEnabled(false)
                        .setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)
                )
                .setAutoHideIfEmpty(false)
                .setShowButton(false)
                .build()

            // commit is asynchronous; the watch list is attached to R.id.watchlist_container after
            // this method returns.
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.watchlist_container,
                    snippetListFragment,
                    BUDDY_WATCHLIST_TAG
                )
                .commit()
        }

        onViewAttached(binder.root)
        return binder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // User picker
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            viewLifecycleOwner
        ) { _, result ->
            val userIds: Array<String?> = result.getStringArray("selected_user_ids") ?: return@setFragmentResultListener
            // A missing array or an empty selection adds nobody.
            if (userIds.isEmpty()) return@setFragmentResultListener
            viewModel.addFollowers(userIds.asList())
        }

        // Each emission replaces the adapter's buddies, then handles any ids passed to
        // newInstance. The key is removed before adding, so the ids are added once: with
        // newInstance(listOf("a","b")) the first emission adds a and b, and later emissions find
        // no key.
        viewModel.getBuddies().observe(viewLifecycleOwner) {
            followerAdapter?.setBuddies(it)

            arguments?.let { arguments ->
                val ids = arguments.getStringArrayList(ARGUMENT_BUDDYBEACON_IDS)
                if (!ids.isNullOrEmpty()) {
                    arguments.remove(ARGUMENT_BUDDYBEACON_IDS)
                    viewModel.addFollowers(ids)
                }
            }
        }

        // A non-null URL shows the link row and the revoke action and hides get-link; null
        // reverses all three.
        viewModel.getLinkUrl().observe(viewLifecycleOwner) {
            if (it != null) {
                followLinkView?.text = it
                getLinkView?.visibility = View.GONE
                followLinkContent?.visibility = View.VISIBLE
                revokeLinkView?.visibility = View.VISIBLE
            } else {
                getLinkView?.visibility = View.VISIBLE
                followLinkContent?.visibility = View.GONE
                revokeLinkView?.visibility = View.GONE
            }
        }

        // Override any changes in the buddy beacon settings. Do not allow buddy beacons for non-pro users
        // and reset the beacon to MANUAL
        CurrentUserProvider.forFragment(this)
            .observe(
                viewLifecycleOwner
            ) { user: User? ->
                if (user?.membership?.isProUser == true) {
                    // Pro users see every section, with the share label in black and a 24dp top
                    // padding above the content.
                    shareLocationView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
                    contentContainer?.setPadding(0, ScreenUtils.dp(24.0, requireContext()), 0, 0)
                    statusBanner?.visibility = View.VISIBLE
                    linkContent?.visibility = View.VISIBLE
                    durationContent?.visibility = View.VISIBLE
                    followersContent?.visibility = View.VISIBLE
                    shareLocationLayout?.visibility = View.VISIBLE
                } else {
                    // Non-pro users get the switch forced off with its listener detached, so no
                    // stop or start runs. The duration type is reset to MANUAL, which also keeps
                    // updateShareLocationSwitch from showing the switch as on.
                    shareLocationView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_7b))
                    shareLocationSwitch?.let {
                        it.setOnCheckedChangeListener(null)
                        it.isChecked = false
                        it.setOnCheckedChangeListener(this)
                    }
                    buddyBeaconSettings.setDurationType(DurationType.MANUAL)
                    contentContainer?.setPadding(0, 0, 0, 0)
                    statusBanner?.visibility = View.GONE
                    linkContent?.visibility = View.GONE
                    durationContent?.visibility = View.GONE
                    followersContent?.visibility = View.GONE
                    // The share row stays visible for non-pro users only when the app flag
                    // resource is true or billing is available, giving them the upgrade page
                    // through onShareLocationClicked.
                    shareLocationLayout?.visibility = if (resources.getBoolean(R.bool.destination_app__enabled) || ConnectivityHelper.isBillingAvailable(requireContext())) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
    }

    override fun onAddClicked() {
        // Current follower ids go to the picker; before the first buddies value arrives, an empty
        // list is passed.
        val followers = viewModel.getBuddies().value
        navigationDelegate.navigateTo(
            BuddyPickerFragment.newInstance(
                followers?.map { it.id } ?: emptyList(),
                R.string.buddybeacon_remove_follower_description
            ), null
        )
    }

    override fun onRemoveClicked(userId: String?) {
        // A null or empty id removes nobody.
        if (userId.isNullOrEmpty()) return
        viewModel.removeFollowers(listOf(userId))
    }

    override fun onStart() {
        super.onStart()

        // Registration and binding here are undone in onStop, so preference and service callbacks
        // only reach this fragment while it is started.
        BuddyBeaconSettings.register(requireContext(), preferenceListener)
        bindBeaconService()
    }

    override fun onStop() {
        super.onStop()

        unbindBeaconService()
        BuddyBeaconSettings.unregister(requireContext(), preferenceListener)
    }

    private fun bindBeaconService() {
        // BIND_AUTO_CREATE creates the service if needed, so beaconService becomes available for
        // the isBeaconActive check in syncBeaconService.
        activity?.bindService(Intent(activity, BuddyBeaconService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindBeaconService() {
        activity?.unbindService(serviceConnection)
        // onServiceDisconnected is not called for a normal unbind, so the reference is cleared
        // here to stop later calls from reaching an unbound service.
        beaconService = null
    }

    /**
     * Decides from the service state and the settings. An active beacon with settings disabled is
     * stopped, and an active beacon with settings enabled asks for confirmation. An inactive
     * beacon in AUTO is only started when settings are enabled and a recording has STARTED;
     * otherwise a toast is shown and the switch is redrawn. Any other inactive case starts the
     * beacon. While the service is not bound, isBeaconActive is false, so the inactive branches
     * apply.
     */
    private fun syncBeaconService() {
        val isBeaconActive = beaconService?.isBeaconActive == true
        if (isBeaconActive && !buddyBeaconSettings.isEnabled) {
            // Stop the beacon
            stopBeacon()
        } else if (isBeaconActive && buddyBeaconSettings.isEnabled) {
            // Request confirmation
            showStopSendingDialog()
        } else if (!isBeaconActive) {
            if (buddyBeaconSettings.getDurationType() == DurationType.AUTO) {
                if (!buddyBeaconSettings.isEnabled) {
                    Toast.makeText(requireContext(), getString(R.string.buddybeacon_message_start_sending), Toast.LENGTH_LONG).show()
                    refreshStatus()
                    return
                } else if (TrackingSettings(requireContext()).savedState != DataCollector.CollectorState.STARTED) {
                    Toast.makeText(requireContext(), getString(R.string.buddybeacon_message_start_sending), Toast.LENGTH_LONG).show()
                    refreshStatus()
                    return
                }
            }

            // Start the beacon
            if (LocationUtils.hasLocationPermission(this) && LocationUtils.hasLocationPermission(requireContext())) {
                startBeacon()
            }
        }
    }

    private fun updateShareLocationSwitch(isFollowingActive: Boolean) {
        // Detaching the listener keeps the programmatic change from re-entering onCheckedChanged.
        // The shown state comes from settings, not from the argument: it is on while sending, or
        // whenever the type is AUTO.
        shareLocationSwitch?.setOnCheckedChangeListener(null)
        shareLocationSwitch?.let {
            // This does not always correspond to whether or not the beacon service is indeed active. In case
            // the service was disconnected/there is a mismatch, a dialog allows to stop the service.
            it.isChecked = buddyBeaconSettings.isSending || buddyBeaconSettings.getDurationType() == DurationType.AUTO
        }
        shareLocationSwitch?.setOnCheckedChangeListener(this)
    }

    private fun startBeacon() {
        AppLogger.log("service started by user")

        // The service chooses what to do from the intent action; startForegroundService is used
        // for both start and stop.
        val intent = Intent(activity, BuddyBeaconService::class.java)
        intent.action = "action_beacon_start"
        ContextCompat.startForegroundService(requireContext(), intent)
        // isSending is read right after the start is requested; the preference listener redraws
        // the switch again when the status key changes.
        refreshStatus()
    }

    private fun stopBeacon() {
        AppLogger.log("service stopped by user")

        val intent = Intent(activity, BuddyBeaconService::class.java)
        intent.action = "action_beacon_stop"
        ContextCompat.startForegroundService(requireContext(), intent)
        refreshStatus()
    }

    private fun showStopSendingDialog() {
        // Not cancelable, so the answer always arrives through onButtonClick and its negative
        // branch can restore the switch.
        val message = AlertDialogFragment.builder()
            .title(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_title))
            .message(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_message))
            .positiveButton(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_button))
            .negativeButton(getString(R.string.cancel))
            .cancelable(false)
            .build()
        message.show(childFragmentManager, "stop_sending_confirmation_dialog")
    }

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // Restart confirmation: the stored type is saved first. Only if the beacon is sending is
        // the running service adjusted to that type.
        if (RESTART_CONFIRMATION_DIALOG_TAG == dialog.tag && which == DialogInterface.BUTTON_POSITIVE) {
            beaconDurationType?.let {
                buddyBeaconSettings.setDurationType(it)
                if (buddyBeaconSettings.isSending) {
                    when (buddyBeaconSettings.getDurationType()) {
                        DurationType.AUTO -> {
                            // AUTO with no recording stops the beacon. With a recording it cancels
                            // any scheduled stop alarm and refreshes the notification.
                            if (!TrackingSettings(requireContext()).isRecording()) {
                                // Stop the beacon
                                AppLogger.log("service stopped during DURATION type change")

                                val intent = Intent(requireContext(), BuddyBeaconService::class.java)
                                intent.action = "action_beacon_stop"
                                ContextCompat.startForegroundService(requireContext(), intent)
                            } else {
                                beaconService?.cancelAlarm()

                                // The beacon is already active, update the notification with the new context
                                beaconService?.updateNotification(buddyBeaconSettings.getDurationMillis())
                            }
                        }
                        DurationType.INTERVAL -> {
                            val interval = buddyBeaconSettings.durationUntilInterval
                            // A positive interval reschedules the service's stop and refreshes its
                            // notification; zero or less leaves the service as it was.
                            if (interval > 0) {
                                beaconService?.scheduleStop(interval)
                                beaconService?.updateNotification(buddyBeaconSettings.getDurationMillis())
                            }
                        }
                        DurationType.MANUAL -> {
                            beaconService?.cancelAlarm()

                            // The beacon is already active, update the notification with the new context
                            beaconService?.updateNotification(buddyBeaconSettings.getDurationMillis())
                        }
                    }
                }
            }
        } else if (STOP_SENDING_CONFIRMATION_DIALOG_TAG == dialog.tag) {
            // Confirmed stop also resets the type to MANUAL, so the switch no longer shows as on
            // through the AUTO rule.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppLogger.log("service stopped during track recording")
                stopBeacon()
                buddyBeaconSettings.setDurationType(DurationType.MANUAL)
            } else {
                // On cancel the user had just turned the switch off, so it is put back on silently
                // to match the still-running beacon.
                shareLocationSwitch?.let {
                    it.setOnCheckedChangeListener(null)
                    it.isChecked = true
                    it.setOnCheckedChangeListener(this)
                }
            }
        } else if (SHARE_LINK_WARNING_DIALOG_TAG == dialog.tag && which == DialogInterface.BUTTON_POSITIVE) {
            // Marking the warning as shown means later shares go straight to shareBeaconLink.
            SettingsStore(requireContext()).markShown("buddybeacon_share_link_warning_dialog")
            shareBeaconLink()
        }
    }

    private fun onDurationTypeClicked(type: DurationType) {
        // Changing the type while sending must be confirmed, and the new type is only stored once
        // the dialog is accepted. Tapping the current type while sending falls through and stores
        // the same type again.
        if (buddyBeaconSettings.isSending && buddyBeaconSettings.getDurationType() != type) {
            // A change in the duration type while the beacon is active must be confirmed by the user
            showRestartConfirmation(type)
            return
        }

        // Always accept changes in settings when the beacon is not active
        buddyBeaconSettings.setDurationType(type)
        // When not sending, picking AUTO checks the switch with the listener attached. That runs
        // onCheckedChanged, then the membership check, then syncBeaconService, which in AUTO
        // starts only during a recording. Picking MANUAL or INTERVAL unchecks the switch silently.
        if (type == DurationType.AUTO && !buddyBeaconSettings.isSending) {
            // Mimic a change in buddybeacon_active > Start beaconing
            shareLocationSwitch?.isChecked = true
        } else if (type != DurationType.AUTO && !buddyBeaconSettings.isSending) {
            // Uncheck the switch without triggering the listener
            shareLocationSwitch?.let {
                it.setOnCheckedChangeListener(null)
                it.isChecked = false
                it.setOnCheckedChangeListener(this)
            }
        }
    }

    private fun showRestartConfirmation(type: DurationType) {
        // Kept for onButtonClick, which applies it only after OK.
        beaconDurationType = type
        val message = AlertDialogFragment.builder()
            .message(getString(R.string.buddybeacon_message_change_duration_type))
            .positiveButton(getString(R.string.ok))
            .negativeButton(getString(R.string.cancel))
            .cancelable(false)
            .build()
        message.show(childFragmentManager, RESTART_CONFIRMATION_DIALOG_TAG)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A start is attempted only when this request was granted and the permission check passes
        // as well.
        val granted = LocationUtils.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)
        if (granted && LocationUtils.hasLocationPermission(requireContext())) {
            startBeacon()
        }
    }

    /**
     * Nothing is done when watch-list items load.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment, result: PagedResult<OoiSnippet>?) {
    }

    override fun onItemClicked(fragment: SnippetListFragment, ooiSnippet: OoiSnippet) {
        if (fragment == null || ooiSnippet == null) {
            return
        }
        // Tapping a buddy turns on showing buddies on the map. It sets the map flag directly and
        // leaves the switch's checked state as it is.
        showBuddiesSwitch?.let {
            if (!it.isChecked) {
                activity?.application?.let {
                    OfflineManagerProvider.get(it).isShowBuddiesOnMap = true
                }
            }
        }

        // If the buddy does not belong to the current project, do not try to show them on the map
        val buddyBounds: BoundingBox = com.zendelix.showcase.map.marker.BoundingBoxUtils.boundingBoxOf(ooiSnippet)
        // A buddy outside the project region gets a toast and no navigation.
        if (BoundingBoxUtils.isOutsideProjectRegion(context, buddyBounds)) {
            Toast.makeText(context, R.string.buddybeacon_alert_buddy_outside_project_region, Toast.LENGTH_LONG).show()
            return
        }
        NavigationActions.showSnippetFromFragment(fragment, ooiSnippet)
    }

    /**
     * Calls from either switch arrive here, told apart by view id.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_share_location -> {
                if (!isChecked) {
                    // Turning the switch off in AUTO with no recording only resets the type to
                    // MANUAL and returns, with no membership check and no service call. Every
                    // other change goes through the membership check.
                    if (buddyBeaconSettings.getDurationType() == DurationType.AUTO && !TrackingSettings(requireContext()).isRecording()) {
                        // Treat this 'disabling' as a manual confirmation to stop the beacon
                        buddyBeaconSettings.setDurationType(DurationType.MANUAL)
                        return
                    }
                }
                // Pro access hands the decision to syncBeaconService. Without it the switch is
                // unchecked and the help page for sending opens with the upgrade action.
                requireMembership(this) { proAccess: Boolean ->
                    if (proAccess) {
                        syncBeaconService()
                    } else {
                        shareLocationSwitch?.let { it.isChecked = false }
                        val page = KnowledgePageFragment.Config(
                            NavigationActions.HelpPage.BUDDYBEACON_SEND,
                            KnowledgePageFragment.PageAction.BECOME_PRO
                        )
                        NavigationActions.showKnowledgePage(this, page)
                    }
                }
            }

            // Configure showing your buddies on the map if necessary
            R.id.switch_show_buddies_on_map -> {
                // The switch state is written straight to the map flag that onCreateView read it
                // from.
                activity?.application?.let {
                    OfflineManagerProvider.get(it).isShowBuddiesOnMap = isChecked
                }
            }
        }
    }

    private fun calculateGridColumns(): Int {
        val maxTileWidth = resources.getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width)
        val maxWidth = resources.displayMetrics.widthPixels
        // Integer division drops the remainder, so a 1080 px wide screen with 320 px tiles gives 3
        // columns.
        return maxWidth / maxTileWidth
    }

    private fun onWatchlistTitleClicked(view: View) {
        val page = KnowledgePageFragment.Config(NavigationActions.HelpPage.BUDDYBEACON_VIEW)
        NavigationActions.showKnowledgePage(this, page)
    }

    private fun onGetLinkClicked(view: View) {
        // The resulting URL arrives through the getLinkUrl observer, which swaps get-link for the
        // link row.
        viewModel.requestLink()
    }

    private fun onShareLinkClicked(view: View) {
        val store = SettingsStore(requireContext())
        // Until the warning is confirmed, sharing waits for OK in onButtonClick, which marks it
        // shown and then shares.
        if (store.needsWarning("buddybeacon_share_link_warning_dialog")) {
            // The share link warning has not been confirmed yet
            val message = AlertDialogFragment.builder()
                .title(getString(R.string.buddybeacon_get_link_heading))
                .message(getString(R.string.buddybeacon_get_link_body))
                .positiveButton(getString(R.string.ok))
                .cancelable(false)
                .build()
            showDialog(message, SHARE_LINK_WARNING_DIALOG_TAG)
            return
        }
        shareBeaconLink()
    }

    private fun shareBeaconLink() {
        // The share text is the body string, then the profile URL (empty when there is none), then
        // the link currently shown. The subject is the subject string plus the user's title; with
        // no title, nothing is shared.
        loadUser(this) { user: User? ->
            val text = TextBuilder.from(requireContext(), R.string.buddybeacon_share_email_body)
                .append(ImageUtils.getProfileUrl(requireContext(), user) ?: "")
                .append(followLinkView?.text.toString())
                .build()
            user?.title?.let {
                startActivity(IntentFactory.createShareTextIntent(
                    requireContext(), text,
                    TextBuilder.from(requireContext(), R.string.buddybeacon_share_email_subject)
                        .append(it)
                        .build()))
            }
        }
    }

    /** The switch shows whether the beacon sends, after a start or stop or a refused start. */
    private fun refreshStatus() {
        updateShareLocationSwitch(buddyBeaconSettings.isSending)
    }

    private fun onRevokeLinkClicked(view: View) {
        // Revoking is left to the view model; the link row hides when getLinkUrl emits null.
        viewModel.revokeLink()
    }

    private fun onShareLocationClicked(view: View) {
        // The same upgrade help page that non-pro users get from the switch.
        val page = KnowledgePageFragment.Config(
            NavigationActions.HelpPage.BUDDYBEACON_SEND,
            KnowledgePageFragment.PageAction.BECOME_PRO
        )
        NavigationActions.showKnowledgePage(this, page)
    }

    private fun onSearchClosed() {
        // Old rows are removed first, so repeated calls from the preference listener do not stack
        // duplicates.
        durationTypeList?.removeAllViews()

        val length = DurationType.values().size
        for (durationType in DurationType.values()) {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.list_item_buddybeacon_duration, null)
            val checkbox = view.findViewById<ImageView>(R.id.checkbox)
            val typeText = view.findViewById<TextView>(R.id.duration_type_name)
            val descText = view.findViewById<TextView>(R.id.duration_type_desc)
            val stepperView = view.findViewById<ViewGroup>(R.id.stepperView)
            val incrementButton = view.findViewById<ImageView>(R.id.stepper_increment)
            val decrementButton = view.findViewById<ImageView>(R.id.stepper_decrement)

            val divider = view.findViewById<View>(R.id.divider)
            // Only the row whose ordinal is the last one hides its divider; with three values,
            // that is ordinal 2.
            divider.visibility = if (durationType.ordinal == length - 1) View.GONE else View.VISIBLE

            // INVISIBLE rather than GONE keeps the space, so rows stay aligned whether or not they
            // are checked.
            checkbox.visibility = if (buddyBeaconSettings.getDurationType() == durationType) View.VISIBLE else View.INVISIBLE

            when (durationType) {
                DurationType.MANUAL -> {
                    typeText.text = getString(R.string.buddybeacon_share_manually_heading)
                    descText.text = getString(R.string.buddybeacon_share_manually_body)
                    stepperView.visibility = View.GONE
                }

                DurationType.INTERVAL -> {
                    typeText.text = buddyBeaconSettings.getIntervalOptions().getTitle(requireContext())
                    descText.text = buddyBeaconSettings.getIntervalOptions().getDescription(requireContext())
                    stepperView.visibility = View.VISIBLE
                    // The steppers only write new minutes to settings; the row is not changed here
                    // and is redrawn when the preference listener sees a duration key change.
                    decrementButton.setOnClickListener { buddyBeaconSettings.setIntervalMinutes(buddyBeaconSettings.getIntervalOptions().previousValue()) }
                    incrementButton.setOnClickListener { buddyBeaconSettings.setIntervalMinutes(buddyBeaconSettings.getIntervalOptions().nextValue()) }
                }

                DurationType.AUTO -> {
                    typeText.text = getString(R.string.buddybeacon_share_during_tracking_heading)
                    descText.text = getString(R.string.buddybeacon_share_during_tracking_body)
                    stepperView.visibility = View.GONE
                }
            }

            // A row tap goes through onDurationTypeClicked, which asks for confirmation when the
            // beacon is sending.
            view.setOnClickListener { onDurationTypeClicked(durationType) }

            durationTypeList?.addView(view)
        }
    }
}
