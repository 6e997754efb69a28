/*
 * Shows the details of one offline map and lets the user open it, download or refresh its data,
 * remove it from the device or delete it from the account. onCreate loads the fragment arguments
 * into a view model, copies the formatters out of one OoiFormatter and builds a download-state
 * receiver. onCreateView looks up the views, and onActivityCreated observes the view model's view
 * state and snippet pair, which drive bindSnippet. bindSnippet fills the texts and wires all four
 * buttons, starting SaveOfflineService for downloads and routing confirmations through
 * AlertDialogFragment tags that onButtonClick hands back to the view model. The receiver is
 * registered only between onResume and onPause.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.snackbar.Snackbar
import com.zendelix.text.TextBuilder
import com.zendelix.geometry.AreaCalculator
import com.zendelix.format.AreaFormatter
import com.zendelix.format.DataSizeFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.DurationFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.AnalyticsTracker.AnalyticsEvent
import com.zendelix.showcase.geo.BoundingBoxConverter
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OfflineMapFileHelper
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.dialogs.FragmentLauncher
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.DownloadStateReceiver
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.viewmodel.OfflineMapDetailsViewModel
import com.zendelix.showcase.viewmodel.OfflineMapDetailsViewModel.ViewState

/**
 * The fragment is its own dialog button listener, so every tag passed to showDialog has to match a
 * case in onButtonClick or its confirmation does nothing.
 */
class OfflineMapDetailsModule : ModuleFragment(), AlertDialogFragment.ButtonClickListener {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives configuration
     * changes; it is assigned first in onCreate because every later step reads it.
     */
    private lateinit var viewModel: OfflineMapDetailsViewModel

    /**
     * Built in onCreate, registered with LocalBroadcastManager in onResume and unregistered in
     * onPause, so download updates only reach a resumed screen.
     */
    private var downloadStateReceiver: BroadcastReceiver? = null

    /**
     * Assigned from one OoiFormatter in onCreate; bindSnippet reads them without checks, so it
     * must not run before onCreate.
     */
    private lateinit var dateFormatter: DateFormatter
    private lateinit var durationFormatter: DurationFormatter
    private lateinit var dataSizeFormatter: DataSizeFormatter
    private lateinit var areaFormatter: AreaFormatter

    /**
     * Holds the single progress snackbar; receiver callbacks and onResume dismiss it, and
     * showProgressSnackbar reuses it while it is shown or queued.
     */
    private var snackbar: Snackbar? = null

    /**
     * Hidden while the view state is BUSY so only the loading view shows.
     */
    private var scrollContainer: ViewGroup? = null

    private var loadingStateView: LoadingStateView? = null

    /**
     * Every view reference is filled in onCreateView and each use goes through a safe call, so a
     * view missing from the layout only skips its own binding.
     */
    private var imagePreview: ImageView? = null
    private var mapTitleView: TextView? = null
    private var estimatedSizeView: TextView? = null
    private var areaView: TextView? = null
    private var mapNameView: TextView? = null
    private var lastUpdatedView: TextView? = null

    /**
     * Each button's label, visibility and click listener are set in bindSnippet, not here.
     */
    private var openButton: SelectionButton? = null
    private var reloadDataButton: SelectionButton? = null
    private var removeFromDeviceButton: SelectionButton? = null
    private var deleteFromAccountButton: SelectionButton? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(OfflineMapDetailsViewModel::class.java)

        // Bad or missing arguments surface as IllegalArgumentException; the user sees a generic
        // error toast and the screen is popped.
        try {
            viewModel.loadArguments(arguments)
        } catch (exception: IllegalArgumentException) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show()

            navigationHost.popBackStack()
        }

        // Formatters
        OoiFormatter.create(requireContext()).apply {
            // Inside apply the unqualified names resolve to the OoiFormatter's own properties, so
            // the qualified this is what copies them into this fragment's fields.
            this@OfflineMapDetailsModule.dateFormatter = dateFormatter
            this@OfflineMapDetailsModule.durationFormatter = durationFormatter
            this@OfflineMapDetailsModule.dataSizeFormatter = dataSizeFormatter
            this@OfflineMapDetailsModule.areaFormatter = areaFormatter
        }

        // Callbacks run on the main thread of LocalBroadcastManager delivery; onProgress and
        // onFailure act only when the state's id matches this map, while onCancelled and onSuccess
        // dismiss the snackbar and re-enable deletion for any id.
        downloadStateReceiver = object : DownloadStateReceiver() {
            override fun onCancelled(downloadState: DownloadState) {
                snackbar?.dismiss()

                deleteFromAccountButton?.isEnabled = true
            }

            override fun onFailure(downloadState: DownloadState) {
                snackbar?.dismiss()

                deleteFromAccountButton?.isEnabled = true

                // The backticks only quote the property name id.
                val id = downloadState.`id`
                if (id == viewModel.offlineMapId) {
                    viewModel.handleDownloadState(downloadState)
                }
            }

            override fun onProgress(downloadState: DownloadState) {
                val id = downloadState.`id`
                if (id == viewModel.offlineMapId) {
                    showProgressSnackbar()

                    // Disabling the delete button while this map is downloading keeps the
                    // account-delete dialog from being opened until a final callback re-enables
                    // it.
                    deleteFromAccountButton?.isEnabled = false
                }
            }

            override fun onSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()

                deleteFromAccountButton?.isEnabled = true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_offline_map_details_module, inflater, container)

        setupToolbar(binder.findView(R.id.toolbar))

        scrollContainer = binder.findView(R.id.scroll_container)

        // Starts IDLE so the content is visible until the view model reports BUSY.
        loadingStateView = binder.findView<LoadingStateView>(R.id.loading_state)?.also {
            it.setState(LoadingStateView.State.IDLE)
        }

        imagePreview = binder.findView(R.id.image_map_preview)

        mapTitleView = binder.findView(R.id.text_map_title)

        estimatedSizeView = binder.findView(R.id.text_estimated_size)
        areaView = binder.findView(R.id.text_area)
        mapNameView = binder.findView(R.id.text_map_name)
        lastUpdatedView = binder.findView(R.id.text_last_updated)

        openButton = binder.findView(R.id.button_open)
        reloadDataButton = binder.findView(R.id.button_reload_data)
        removeFromDeviceButton = binder.findView(R.id.button_remove_from_device)
        deleteFromAccountButton = binder.findView(R.id.button_delete_from_account)

        onViewAttached(binder.root)

        return binder.root
    }

    /**
     * Runs after onCreateView, so the view references exist; using viewLifecycleOwner stops both
     * observers when the view is destroyed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.viewState.observe(viewLifecycleOwner) { viewState: ViewState? ->
            when (viewState) {
                // A null state is treated the same as IDLE.
                null, ViewState.IDLE -> {
                    loadingStateView?.setState(LoadingStateView.State.IDLE)
                    scrollContainer?.visibility = View.VISIBLE
                }
                ViewState.BUSY -> {
                    loadingStateView?.setState(LoadingStateView.State.BUSY)
                    scrollContainer?.visibility = View.GONE
                }
                // Once the map is deleted there is nothing left to show, so the screen is popped.
                ViewState.DELETED -> navigationHost.popBackStack()
            }
        }

        // Null pairs are ignored; every non-null pair rebinds the whole screen, replacing earlier
        // click listeners.
        viewModel.snippetPair.observe(viewLifecycleOwner) { snippetPair ->
            if (snippetPair == null) return@observe

            bindSnippet(snippetPair.first, snippetPair.second)
        }
    }

    /**
     * Fills every text and button from the snippet and its offline map data; it can run many
     * times, each time overwriting labels, visibility and listeners.
     */
    private fun bindSnippet(snippet: OtherSnippet, data: OfflineMapSnippetData) {
        imagePreview?.let { imagePreview ->
            imagePreview.layoutParams = imagePreview.layoutParams.apply {
                // The size is applied to the layout params before the image request, so the
                // preview keeps the size ImageRequests computes whether or not an image loads.
                val (width, height) = ImageRequests.getImageSize(requireContext())

                this.width = width
                this.height = height
            }

            // With no offline map there is no URI and no image request is made.
            val mapUri = data.offlineMap?.let { OfflineMapFileHelper.MapUrlBuilder.buildUri(requireContext(), it) }
            if (mapUri != null) {
                // Loaded at low priority with a cross-fade into the preview.
                OAGlide.with(this)
                    .load(
                        PluggableBitmapData.builder()
                            .uri(mapUri.toString())
                            .build()
                    )
                    .priority(Priority.LOW)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imagePreview)
            }

            // Tapping the preview does the same as the open button.
            imagePreview.setOnClickListener { openSnippet(snippet, data) }
        }

        setTitle(snippet.title)
        mapTitleView?.text = snippet.title

        // Uses the downloaded byte count, falling back to 0 when the map or count is missing.
        estimatedSizeView?.let { textView ->
            textView.text = TextBuilder.from(requireContext(), R.string.estimated_size_with_placeholder)
                .append(dataSizeFormatter.format(data.offlineMap?.downloadedBytes ?: 0L))
                .build()
        }

        // The size line only appears when a local copy id exists.
        estimatedSizeView?.visibility = if (data.localOfflineMapId != null) View.VISIBLE else View.GONE

        // The bounding box goes box to polygon to geometry before the area is computed; without a
        // box the area is 0.0.
        val area = snippet.bbox?.let { bbox ->
            AreaCalculator.calculateArea(
                bbox.let { bbox ->
                    bbox
                        .let { BoundingBoxConverter.toPolygon(it) }
                        .let { BoundingBoxConverter.toGeometry(it) }
                }
            )
        } ?: 0.0

        // The area is divided by 1E6 before formatting, so 3,200,000 becomes 3.2.
        areaView?.let { textView ->
            textView.text = TextBuilder.from(requireContext(), R.string.area_with_placeholder)
                .append(areaFormatter.format(area / 1E6))
                .build()
        }

        // Prefers the view model's map style title, then the map config name, then a dash.
        mapNameView?.let { textView ->
            val mapName = viewModel.mapStyle?.title ?: data.offlineMap?.mapConfig?.name ?: "-"
            textView.text = TextBuilder.from(requireContext(), R.string.map_with_placeholder)
                .append(mapName)
                .build()
        }

        // The DateUtils flags ask for a numeric date with year and time.
        val lastUpdated = dateFormatter
            .format(data.offlineMap?.meta?.timestamp?.lastModifiedAt)
            .format(
                DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME
            )

        lastUpdatedView?.let { textView ->
            textView.text = TextBuilder.from(requireContext(), R.string.last_modified_with_placeholder)
                .append(lastUpdated)
                .build()
        }

        // Labelled as view details when the data belongs to an OOI, otherwise as open map.
        openButton?.let { openButton ->
            openButton.text = getString(if (data.belongsToOoi()) R.string.viewDetails else R.string.map_open)

            openButton.setOnClickListener { openSnippet(snippet, data) }
        }

        // Labelled as update when a local copy exists, otherwise as download.
        reloadDataButton?.let { reloadDataButton ->
            reloadDataButton.text =
                getString(if (data.localOfflineMapId != null) R.string.update_map_data else R.string.download)

            // Reload is hidden when no map style is known.
            reloadDataButton.visibility =
                if (viewModel.mapStyle == null) View.GONE else View.VISIBLE

            reloadDataButton.setOnClickListener {
                // The callback gets whether the user is a member; members always download, others
                // download only when the destination-app flag is set or the map style allows an
                // offline override.
                FragmentLauncher.requireMembership(this@OfflineMapDetailsModule) {
                    if (it) {
                        // Without a network a toast is shown 80dp above the bottom edge and
                        // nothing is started.
                        if (!ConnectivityUtils.isNetworkAvailable(context)) {
                            // No data connection
                            Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).apply {
                                setGravity(Gravity.BOTTOM or Gravity.CENTER, 0, DisplayUtils.dpToPx(requireContext(), 80f))
                                show()
                            }

                            return@requireMembership
                        }

                        // The delete button is disabled and the snackbar shown before the service
                        // starts, matching what onProgress does.
                        deleteFromAccountButton?.isEnabled = false

                        showProgressSnackbar()

                        viewModel.runPendingAction()

                        // The service always gets offline_map_id; putString returns a non-null
                        // Unit, so the elvis branch only runs when there is no related object id,
                        // and then the map's bounding boxes go as lat_lng_bounds instead of
                        // ooi_id.
                        val bundle = Bundle().apply {
                            putString("offline_map_id", snippet.id)
                        }

                        data.offlineMap?.relatedObject?.id
                            ?.let { bundle.putString("ooi_id", it) }
                            ?: bundle.putParcelable(
                                "lat_lng_bounds",
                                BoundingBoxConverter.toLatLngBounds(data.offlineMap.boundingBoxes)
                            )

                        val saveOfflineServiceIntent = Intent(activity, SaveOfflineService::class.java)
                            .apply { putExtras(bundle) }

                        // Started through the activity, then the offline dialog activity opens on
                        // top.
                        requireActivity().startService(saveOfflineServiceIntent)

                        startActivity(IntentFactory.createOfflineDialogIntent(context))
                    } else {
                        // Non-members may still download when this resource flag is true or the
                        // map style allows an offline download override.
                        if (resources.getBoolean(R.bool.destination_app__enabled) ||
                            viewModel.mapStyle?.allowsOfflineDownloadOverride() == true
                        ) {
                            if (!ConnectivityUtils.isNetworkAvailable(context)) {
                                // No data connection
                                Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).apply {
                                    setGravity(Gravity.BOTTOM or Gravity.CENTER, 0, DisplayUtils.dpToPx(requireContext(), 80f))
                                    show()
                                }

                                return@requireMembership
                            }

                            deleteFromAccountButton?.isEnabled = false

                            showProgressSnackbar()

                            viewModel.runPendingAction()

                            // Launch SaveOfflineService
                            val bundle = Bundle().apply {
                                // Same extras as the member path: offline_map_id always, then
                                // ooi_id or lat_lng_bounds.
                                putString("offline_map_id", snippet.id)
                            }

                            data.offlineMap?.relatedObject?.id
                                ?.let { bundle.putString("ooi_id", it) }
                                ?: bundle.putParcelable(
                                    "lat_lng_bounds",
                                    BoundingBoxConverter.toLatLngBounds(data.offlineMap.boundingBoxes)
                                )

                            val saveOfflineServiceIntent = Intent(activity, SaveOfflineService::class.java)
                                .putExtras(bundle)
                            requireActivity().startService(saveOfflineServiceIntent)

                            // Show offline dialog
                            startActivity(IntentFactory.createOfflineDialogIntent(context))
                        } else {
                            // Without the override, the event and its conversion are tracked and
                            // the community page opened only when billing is available; otherwise
                            // the click does nothing.
                            if (ConnectivityHelper.isBillingAvailable(requireContext())) {
                                AnalyticsTracker.track(AnalyticsEvent.OFFLINE_DOWNLOAD)
                                AnalyticsTracker.trackConversion(AnalyticsEvent.OFFLINE_DOWNLOAD)

                                NavigationActions.showCommunityPage(this@OfflineMapDetailsModule)
                            }
                        }
                    }
                }
            }
        }

        // Removing only makes sense for a map with a local copy, so the button is hidden
        // otherwise.
        removeFromDeviceButton?.let { removeFromDeviceButton ->
            removeFromDeviceButton.visibility =
                if (data.localOfflineMapId != null) View.VISIBLE else View.GONE

            removeFromDeviceButton.setOnClickListener {
                // Ignores clicks while the button is disabled.
                if (!it.isEnabled) return@setOnClickListener

                // The tag routes the OK click to onButtonClick's remove-from-device case.
                showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(resources.getString(R.string.remove_confirm_downloadedcontent))
                        .setPositiveButton(getString(R.string.ok))
                        .setNegativeButton(getString(R.string.cancel))
                        .setCancelable2(true)
                        .setCancelableOnTouchOutside(true)
                        .build(),
                    "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE"
                )
            }
        }

        deleteFromAccountButton?.apply {
            setOnClickListener {
                // The tag routes the OK click to onButtonClick's remove-from-account case, which
                // calls deleteFromAccount.
                showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(this@OfflineMapDetailsModule.resources.getString(R.string.delete_confirm_downloadedcontent))
                        .setPositiveButton(getString(R.string.ok))
                        .setNegativeButton(getString(R.string.cancel))
                        .setCancelable2(true)
                        .setCancelableOnTouchOutside(true)
                        .build(),
                    "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT"
                )
            }
        }
    }

    /**
     * A related object wins: its id and type open OoiDetailFragment; otherwise a map intent is
     * started only when both a bounding box and a map config exist, and with neither nothing
     * happens.
     */
    private fun openSnippet(snippet: OtherSnippet, data: OfflineMapSnippetData) {
        if (data.offlineMap?.relatedObject?.id != null) {
            navigationHost.pushFragment(
                OoiDetailFragment.newInstance(
                    data.offlineMap.relatedObject?.id!!,
                    data.offlineMap?.relatedObject?.type
                ), null
            )
        } else if (snippet.bbox != null && data.offlineMap?.mapConfig != null) {
            startActivity(
                IntentFactory
                    .createMapIntent(
                        requireContext(),
                        LocationConverter.toLatLngBounds(snippet.bbox!!),
                        data.offlineMap.mapConfig!!.name,
                        data.offlineMap.mapConfig!!.style
                    )
            )
        }
    }

    /**
     * Returns without a snackbar when the fragment has no view yet or one is already shown or
     * queued, so repeated progress broadcasts never stack snackbars.
     */
    private fun showProgressSnackbar() {
        val view = view ?: return

        if (snackbar?.isShownOrQueued == true) {
            return
        }

        val text = TextBuilder.from(requireContext(), R.string.map_save_offline_in_progress).build()

        // Indefinite, so it stays until a receiver callback or onResume dismisses it; its action
        // opens the offline dialog.
        snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.details) { startActivity(IntentFactory.createOfflineDialogIntent(requireContext())) }
            .also {
                // Both colour arguments are oa_white.
                LayoutHelper.setSnackbarTextColors(it, R.color.oa_white, R.color.oa_white)
                it.show()
            }
    }

    override fun onResume() {
        super.onResume()

        // Registered before the service is contacted below, so the receiver is in place for any
        // broadcast that follows.
        downloadStateReceiver?.let {
            LocalBroadcastManager
                .getInstance(requireContext())
                .registerReceiver(
                    /* receiver = */ it,
                    /* filter = */ DownloadStateReceiver.intentFilter()
                )
        }

        // A running service is sent an intent with broadcast_progress set to true; if it is not
        // running, any leftover snackbar is dismissed.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            )
        } else snackbar?.dismiss()
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume.
        downloadStateReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        // Dispatches on the dialog tag; only the positive button acts, and unknown tags are
        // ignored.
        when (fragment.tag) {
            "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT" -> if (button == DialogInterface.BUTTON_POSITIVE) {
                viewModel.deleteFromAccount()
            }
            "TAG_RENAME_MAP" -> if (button == DialogInterface.BUTTON_POSITIVE) {
                // A null input text leaves the name unchanged.
                fragment.inputText?.let { viewModel.renameMap(it) }
            }
            "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE" -> if (button == DialogInterface.BUTTON_POSITIVE) {
                // Confirming removal from the device calls runPendingAction on the view model.
                viewModel.runPendingAction()
            }
        }
    }

    companion object Factory {

        /**
         * Instantiates the module with the required arguments.
         *
         * @param snippet         the [OtherSnippet] with the required data
         * @param toolbarMenuId   the menu resource to be used to populate the toolbar
         *
         * @return the configured [ModuleFragment]
         */
        fun newInstance(snippet: OtherSnippet, toolbarMenuId: Int): OfflineMapDetailsModule {
            // The arguments carry the title, toolbar menu id and the snippet under ooi_snippet;
            // the as cast throws ClassCastException if the snippet is not an OoiSnippet.
            return OfflineMapDetailsModule().also { fragment ->
                fragment.arguments = Bundle().apply {
                    putString("module_title", snippet.title)
                    putInt("module_toolbar_menu_id", toolbarMenuId)
                    BundleUtils.put(this, "ooi_snippet", snippet as OoiSnippet)
                }
            }
        }
    }
}
