/*
 * Shows one tour's way-point segments in a reorderable list and edits the track through a shared
 * TourPlannerViewModel. onCreate picks the view model owner, onCreateView binds the views and
 * wires buttons and list callbacks to view model calls, and onActivityCreated loads the tour and
 * observes it. Each non-null tour update refreshes the button visibility, the list and the map
 * camera. When the fragment becomes visible it saves the camera and fits the tour's bounding box,
 * and it restores the saved camera when hidden. GPX import runs through a confirm dialog, a
 * document picker and onActivityResult.
 */
package com.zendelix.showcase.tourplanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import com.zendelix.showcase.IntentFactory

import com.zendelix.showcase.R

/**
 * Receives tour updates as a LiveData Observer and the confirm dialog's answer as an
 * AlertDialogFragment.ButtonClickListener.
 */
class WayPointsFragment : ModuleFragment(), Observer<Tour?>, AlertDialogFragment.ButtonClickListener {
    private lateinit var viewModel: TourPlannerViewModel
    private lateinit var formatter: OoiFormatter

    private var importGpxButton: StandardButton? = null
    private var reverseTrackButton: StandardButton? = null
    private var resetTrackButton: StandardButton? = null
    private var closeLoopButton: StandardButton? = null
    private var sameWayBackButton: StandardButton? = null

    private var tour: Tour? = null
    /**
     * Camera target and zoom captured just before zooming to the tour, used to animate back when
     * the fragment is hidden; cleared after every tour update.
     */
    private var savedCamera: Pair<LatLng, Double>? = null

    private var mapDummyView: View? = null
    private var scrollContainer: NestedScrollView? = null

    private var recyclerView: RecyclerView? = null
    private lateinit var segmentsRecyclerViewAdapter: WayPointListAdapter

    /**
     * Set through BaseFragment.Inject; every call uses ?. so map and segment clicks do nothing
     * while it is null.
     */
    @BaseFragment.Inject
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // the view model is shared with the activity when requested, else with the parent fragment (or this one)
        val owner = if (arguments?.getBoolean(VIEW_MODEL_OWNER, false) == true) requireActivity() else parentFragment ?: this



        // ViewModelProvider hands back the existing instance for that owner, so edits made here
        // are seen by any other fragment that uses the same owner.
        viewModel = ViewModelProvider(owner).get(TourPlannerViewModel::class.java)
        formatter = OoiFormatter.create(requireContext())

        // Created once per fragment instance, so it outlives view recreation; onCreateView
        // attaches it to each new RecyclerView.
        segmentsRecyclerViewAdapter = WayPointListAdapter()

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binder = ViewBinder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)

        //
        // check if we need sidePadding or not
        //
        val needsSidePadding = LayoutHelper.needsSidePadding(requireActivity())


        // scrollContainer layout positions
        scrollContainer = binder.findView(R.id.scroll_container)
        (scrollContainer?.layoutParams as? FrameLayout.LayoutParams)?.let { params ->

            // we always need a statusBarOffset
            val marginTop = if (needsSidePadding) {
                DisplayUtils.getStatusBarHeight(requireContext())
            } else {
                // Without side padding the container sits 22dp below the status bar instead of
                // directly under it.
                DisplayUtils.getStatusBarHeight(requireContext()) + DisplayUtils.dpToPx(requireContext(), 22f)
            }

            params.topMargin = marginTop
            // Reassigning the params makes the view pick up the changed margin.
            scrollContainer?.layoutParams = params
        }

        //region buttons
        //

        // buttons from top to bottom
        importGpxButton = binder.findView(R.id.button_import_gpx_track)
        reverseTrackButton = binder.findView(R.id.button_reverse_track)
        resetTrackButton = binder.findView(R.id.button_reset_track)
        sameWayBackButton = binder.findView(R.id.button_same_way_back)
        closeLoopButton = binder.findView(R.id.button_close_loop)

        importGpxButton?.setOnClickListener {
            // Goes through onAddClicked, which asks for confirmation before an import replaces
            // existing segments.
            onAddClicked()
        }

        reverseTrackButton?.setOnClickListener {
            // These edits are not applied to the UI here; the changed tour arrives through
            // onChanged, which also re-evaluates which buttons show.
            viewModel.reverseTrack()
        }

        resetTrackButton?.setOnClickListener {
            viewModel.resetTrack()
        }

        sameWayBackButton?.setOnClickListener {
            viewModel.sameWayBack()
        }

        closeLoopButton?.setOnClickListener {
            viewModel.closeLoop()
        }


        // map dummy --------------------------------------------------------------------

        mapDummyView = binder.findView(R.id.way_point_list_map_dummy)
        mapDummyView?.setOnClickListener {
            // Tapping the placeholder asks the host to show the map.
            listener?.onMapRequested(this@WayPointsFragment)
        }

        // hidden when side padding is needed
        if (needsSidePadding) {
            mapDummyView?.visibility = View.GONE
        }

        // --------------------------------------------------------------------
        // fragment layout ---------------------------------------------------
        // --------------------------------------------------------------------

        // The recyclerview container is at least as high as the screen
        // without the status bar and the navigation bar

        //recyclerview container
        val recyclerViewContainer = binder.findView<View>(R.id.recycler_view_container)

        val screenHeight = context?.resources?.displayMetrics?.heightPixels
        val mapDummySize = mapDummyView?.layoutParams?.height

        // mapDummySize only gates this block; its value plays no part in the height.
        if (screenHeight != null && mapDummySize != null && recyclerViewContainer != null) {

            // Height left after removing the system bars, e.g. a 2000px screen with an 80px status
            // bar and a 120px navigation bar gives a minimum height of 1800px.
            val paddingBottom =
                screenHeight -
                        (DisplayUtils.getStatusBarHeight(requireContext())) -
                        DisplayUtils.getNavigationBarHeight(
                            activity
                        )

            recyclerViewContainer.minimumHeight = paddingBottom
        }


        // --------------------------------------------------------------------
        // recycler view -----------------------------------------------------
        // --------------------------------------------------------------------

        recyclerView = binder.findView<RecyclerView>(com.zendelix.showcase.R.id.recycler_view)

        // Lets the enclosing NestedScrollView drive scrolling instead of the list scrolling on its
        // own.
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.adapter = segmentsRecyclerViewAdapter

        // A drag-and-drop move reports the from and to indices, which become a segment move in the
        // view model.
        segmentsRecyclerViewAdapter.toggleDragSupport(recyclerView, true) { idx1, idx2 ->
            viewModel.moveSegment(idx1, idx2)
        }

        segmentsRecyclerViewAdapter.onItemClick = { index, snippet ->
            listener?.onSegmentSelected(this, index, snippet)
        }

        // Removal goes by the snippet's id, and a null snippet is ignored.
        segmentsRecyclerViewAdapter.onItemRemoved = { _, snippet ->
            snippet?.let { viewModel.removeSegment(it.id) }
        }

        onViewAttached(binder.root)
        return binder.root
    }

    /**
     * The activity check matters because updateMapForVisibility calls requireActivity, which
     * throws while the fragment is detached.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // if we're no longer visible, we scroll ourselves back to the top of our parent
        if (!isVisibleToUser) {
            scrollContainer?.scrollTo(0, 0)
        }

        if (activity != null) {
            updateMapForVisibility(isVisibleToUser)
        }
    }

    /**
     * Covers show/hide fragment transactions, while setUserVisibleHint covers pager-style
     * visibility.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // if we're no longer visible, we scroll ourselves back to the top of our parent
        if (hidden) {
            scrollContainer?.scrollTo(0, 0)
        }

        updateMapForVisibility(!hidden)
    }

    /**
     * Visible: stores the current camera and fits the tour's bounding box. Hidden: animates back
     * to the stored camera, if there is one.
     */
    fun updateMapForVisibility(isVisible: Boolean) {
        // the map's state is left untouched when side padding is needed

        if (LayoutHelper.needsSidePadding(requireActivity())) {
            return
        }

        if (isVisible) {
            withMapInteraction { mapInteraction ->

                // store it
                savedCamera = Pair(mapInteraction.cameraTarget, mapInteraction.cameraZoom)

                // zoom in
                this.tour?.let {
                    // A tour with no bounding box leaves the camera where it is, although the
                    // camera is still stored.
                    val bbox = BoundingBoxUtils.boundingBoxOf(it)
                    if (null != bbox) {
                        // At density 3 the 8dp sides become 24px and the 450dp bottom becomes
                        // 1350px, so the box is fitted into the upper part of the map.
                        val mapDummyOffsetPixels = DisplayUtils.dpToPx(requireContext(), MAP_DUMMY_OFFSET_DP)
                        mapInteraction.showBoundingBox(bbox, true, IntArray(4) { index ->
                            // the bottom padding is larger than the other sides
                            if (index == 3) {
                                DisplayUtils.dpToPx(requireContext(), MAP_HIDDEN_BELOW_DUMMY_DP)
                            } else {
                                mapDummyOffsetPixels
                            }
                        }, null)

                    }
                }

            }
        } else {

            // restore it
            savedCamera?.let { savedCamera ->
                withMapInteraction { mapInteraction ->
                    mapInteraction.animateCamera(
                        CameraPosition.Builder()
                            .target(savedCamera.first)
                            .zoom(savedCamera.second)
                            .build()
                    )
                }
            }

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The id may be null when the fragment was created without one. Observing with
        // viewLifecycleOwner detaches the observer when the view is destroyed.
        viewModel.loadTour(arguments?.getString(ARG_OOI_ID)).observe(viewLifecycleOwner, this)
    }

    override fun onChanged(tour: Tour?) {
        // Null updates are ignored, so the last tour, list and buttons stay as they were.
        if (null != tour) {
            this.tour = tour
            updateButtonVisibility()
            // The list is filled from the view model's snippets, not from the tour object passed
            // in.
            segmentsRecyclerViewAdapter.replaceSnippets(viewModel.snippets)
            // The map is only re-fitted when both hidden-state and pager visibility say the
            // fragment is shown; otherwise the stored camera is restored.
            updateMapForVisibility(isVisible && userVisibleHint)
            savedCamera = null
        }
    }

    private fun updateButtonVisibility() {
        // With no segments both points are null and compare equal, so visibility becomes GONE.
        val startPoint = tour?.path?.segments?.firstOrNull()?.point ?: null
        val endPoint = tour?.path?.segments?.lastOrNull()?.point ?: null

        // invisible if start point == end point
        val visibility = if (startPoint == endPoint) View.GONE else View.VISIBLE

        // For example, with 2 segments and distinct end points, same-way-back, reset, reverse and
        // import show. With 3 or more and matching end points, close-loop and same-way-back are
        // hidden. Cases 0 and 1 behave identically.
        when (tour?.path?.segments?.size ?: 0) {
            0 -> {
                // dont show any but import button
                closeLoopButton?.visibility = View.GONE
                sameWayBackButton?.visibility = View.GONE
                resetTrackButton?.visibility = View.GONE
                reverseTrackButton?.visibility = View.GONE
                importGpxButton?.visibility = View.VISIBLE

            }
            1 -> {
                // dont show any but import button
                closeLoopButton?.visibility = View.GONE
                sameWayBackButton?.visibility = View.GONE
                resetTrackButton?.visibility = View.GONE
                reverseTrackButton?.visibility = View.GONE
                importGpxButton?.visibility = View.VISIBLE
            }
            2 -> {
                // show all exept closeLoop
                closeLoopButton?.visibility = View.GONE
                sameWayBackButton?.visibility = visibility
                resetTrackButton?.visibility = View.VISIBLE
                reverseTrackButton?.visibility = View.VISIBLE
                importGpxButton?.visibility = View.VISIBLE
            }
            else -> {
                // show all
                closeLoopButton?.visibility = visibility
                sameWayBackButton?.visibility = visibility
                resetTrackButton?.visibility = View.VISIBLE
                reverseTrackButton?.visibility = View.VISIBLE
                importGpxButton?.visibility = View.VISIBLE
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    // END - ui -----------------------------------------------------------------------------------*
    // ---------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result from the file picker request is handled; other request codes
        // are left to the base class.
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                context?.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
                    cursor.moveToFirst()

                    // The display name is read from the first row the provider returns for the
                    // picked URI.
                    val displayName =
                        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    // The text after the last dot is compared case-sensitively. "route.gpx"
                    // imports, "route.GPX" shows the error toast, and a name without a dot is
                    // compared whole.
                    val fileExtension = displayName.split(".").lastOrNull()

                    if (fileExtension == "gpx") {
                        viewModel.importGpx(uri)
                    } else {
                        Toast.makeText(
                            requireContext(),
                            com.zendelix.showcase.R.string.error_file_not_loaded,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * With existing segments the picker opens only after a positive answer, handled in
     * onButtonClick. An empty tour opens the picker directly.
     */
    fun onAddClicked() {
        // ask to "import a GPX (deletes everything you had before)"
        val segmentsCount = tour?.path?.segments?.size ?: 0
        if (segmentsCount > 0) {
            val dialog = AlertDialogFragment.newBuilder()
                .setMessage(context?.getString(com.zendelix.showcase.R.string.routeplanner_importgpx_confirm))
                .setPositiveButton(context?.getString(com.zendelix.showcase.R.string.button_yes))
                .setNegativeButton(context?.getString(com.zendelix.showcase.R.string.button_no))
                .build()
            showDialog(dialog, TAG_CONFIRM_DIALOG)
        } else {
            onSearchClosed()
        }
    }

    /**
     * Generic binary and XML types are accepted besides the GPX type, and the extension check in
     * onActivityResult filters the chosen file afterwards.
     */
    fun onSearchClosed() {
        // Make it possible to open a gpx file
        val intent = IntentFactory.createDocumentPickerIntent(
            this, arrayOf(
                "application/octet-stream",
                "application/force-download",
                "application/gpx+xml",
                "application/xml",
                "text/xml"
            )
        )

        startActivityForResult(intent, REQUEST_CODE_PICK_FILE)
    }

    /**
     * The dialog is matched by the tag it was shown with, so other dialogs and negative answers do
     * nothing.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {

        if (fragment.tag == TAG_CONFIRM_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
            onSearchClosed()
        }

    }

    /**
     * Caches the row's views once per holder; each is nullable and stays null if the row layout
     * lacks that id.
     */
    class SegmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val indexView: TextView? = itemView.findViewById(R.id.text_segment_index)

        internal val segmentView: TextView? = itemView.findViewById(R.id.text_segment)

        internal val dragHandle: View? = itemView.findViewById(R.id.drag_handle)

        internal val deleteButton: View? = itemView.findViewById(R.id.delete_item)
    }

    /**
     * Implemented by the host and injected into the listener field.
     */
    interface Listener {
        fun onMapRequested(client: WayPointsFragment)
        fun onSegmentSelected(client: WayPointsFragment, index: Int, segment: OoiSnippet?)
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the document picker's result.
         */
        private const val REQUEST_CODE_PICK_FILE = 1
        private const val TAG_CONFIRM_DIALOG = "confirm_dialog"

        // Bundled arguments
        const val ARG_OOI_ID = "ooi_id"

        /**
         * Argument key: true shares the view model with the activity, otherwise with the parent
         * fragment or this fragment.
         */
        const val VIEW_MODEL_OWNER = "use_shared_view_model_owner"


        private const val MAP_DUMMY_OFFSET_DP = 8f

        /**
         * Bottom map padding used when fitting the tour, much larger than the 8dp side padding.
         */
        private const val MAP_HIDDEN_BELOW_DUMMY_DP = 450f

        @JvmStatic
        fun create(ooiId: String?, useSharedViewModelOwner: Boolean): WayPointsFragment {
            val args = Bundle()
            if (ooiId != null) {
                args.putString(ARG_OOI_ID, ooiId)
            }
            // create a fragment instance with the ownerships flag
            args.putBoolean(
                VIEW_MODEL_OWNER,
                useSharedViewModelOwner
            )
            return WayPointsFragment().also {
                it.arguments = args
            }
        }
    }
}
