/*
 * Shows a list of coordinate entry views, one per format name that the view model publishes, and
 * turns the coordinate the user enters into a map snippet or a fragment result. onCreate reads the
 * mode and an optional starting location from saved state or arguments. onActivityCreated
 * subscribes to the view model. Published types create the entry views and seed them from the
 * starting location, and published values fill them. Each entry view reports focus, activity and
 * finished conversions back through ConversionListener. focusedType and unFocusedType decide when
 * a confirmation dialog must be shown before the user switches formats.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.CoordinateFormatter
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.views.ViewBinder
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.architecture.viewmodel.CoordinatesEntryViewModel
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.WaypointSnippetProvider
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.geo.childViews
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.coordinates.BritishCoordinatesView
import com.zendelix.showcase.map.coordinates.CoordinatesEntryView
import com.zendelix.showcase.map.coordinates.DdCoordinatesView
import com.zendelix.showcase.map.coordinates.DmsCoordinatesView
import com.zendelix.showcase.map.coordinates.SwissCoordinatesView
import com.zendelix.showcase.map.coordinates.UtmCoordinatesView
import com.zendelix.showcase.map.coordinates.W3wCoordinatesView
import com.zendelix.showcase.map.marker.BoundingBoxUtils
import kotlin.Pair
import java.util.Locale

class CoordinatesEntryFragment : ModuleFragment(), AlertDialogFragment.ButtonClickListener,
    CoordinatesEntryView.ConversionListener {

    /**
     * Created in onCreate, so it must not be read before then; its LiveData drives all list
     * content.
     */
    private lateinit var viewModel: CoordinatesEntryViewModel

    /**
     * Built with Locale.US, so the seed strings handed to the view model use US number formatting
     * no matter what locale the device uses.
     */
    private lateinit var formatter: CoordinateFormatter

    /**
     * Falls back to SHOW_ON_MAP when neither saved state nor arguments carry a mode; it picks the
     * button labels and what onCoordinatesChanged does.
     */
    private var type: Type? = null
    /**
     * Every lookup below casts children to CoordinatesEntryView, so only such views may be placed
     * in this container.
     */
    private var listContainer: ViewGroup? = null
    private var actionButton: StandardButton? = null

    /**
     * Starting location; when null, no values are seeded and updateLocation is never called.
     */
    private var location: ApiLocation? = null

    // these variable keep track on the currently focused coordinate type and the coordinate type
    // that just lost focus, so we can ask the user if he really wants to change the
    // coordinate type he is working on
    private var focusedType: String? = null
    /**
     * Set only by onTypeCleared and reset to null only in onButtonClick, so a stale value keeps
     * triggering the confirmation dialog until the user answers it.
     */
    private var unFocusedType: String? = null

    /**
     * SHOW_ON_MAP opens a snippet activity; the two tour planner modes return the location as a
     * fragment result under different request keys.
     */
    enum class Type {
        SHOW_ON_MAP,
        TOUR_PLANNER_MAP,
        TOUR_PLANNER_SEGMENT,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(CoordinatesEntryViewModel::class.java)

        formatter = OoiFormatter.create(requireContext(), Locale.US).coordinateFormatter

        // Saved state wins over arguments, so a recreated fragment keeps what onSaveInstanceState
        // wrote; Type.valueOf throws if the stored name matches no constant.
        val bundle = savedInstanceState ?: arguments
        type = bundle?.getString(ARGS_ACTION_TYPE)?.let { Type.valueOf(it) } ?: Type.SHOW_ON_MAP
        location = BundleUtils.getApiLocation(bundle, KEY_LOCATION)
    }

    /**
     * Writes the same two keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARGS_ACTION_TYPE, type?.name)
        BundleUtils.put(outState, KEY_LOCATION, location)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are bound to the view lifecycle, so they are dropped with the view and
        // registered again when it is recreated.
        viewModel.types.observe(viewLifecycleOwner, ::onTypesChanged)
        viewModel.values.observe(viewLifecycleOwner, ::onValuesChanged)
        viewModel.w3wAddress.observe(viewLifecycleOwner, ::onW3wAddressChanged)
        viewModel.location.observe(viewLifecycleOwner, ::onLocationChanged)
    }

    private fun onTypesChanged(types: List<String>) {
        addCoordinateViews(types)

        location?.let {
            // The starting location is formatted to text and passed along with the type list so
            // the view model can produce per-type values.
            viewModel.setTypesWithValues(types, formatter.format(it.latitude, it.longitude))
        }
    }

    private fun onValuesChanged(values: List<Pair<String, String>>?) {
        updateCoordinateValues(values)

        location?.let {
            // With a starting location, every values update also pushes that location to the view
            // model.
            viewModel.updateLocation(it)
        }
    }

    private fun onW3wAddressChanged(address: String?) {
        showW3wAddress(address)
    }

    private fun onLocationChanged(location: ApiLocation?) {
        if (location != null) {
            // ProjCoordinate takes x = longitude and y = latitude, and later code rebuilds
            // ApiLocation(y, x); for example lat 47.2, lon 11.4 becomes ProjCoordinate(11.4, 47.2)
            // and then ApiLocation(47.2, 11.4) again.
            onCoordinatesChanged(org.locationtech.proj4j.ProjCoordinate(location.longitude, location.latitude))
        } else {
            // A null location is reported as an invalid coordinate on the W3W view only; other
            // formats show nothing.
            listContainer?.childViews?.firstOrNull { it is W3wCoordinatesView }?.also {
                (it as CoordinatesEntryView).showError(getString(R.string.coordinates_invalidcoordinate))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binder = ViewBinder.inflate(R.layout.fragment_coordinates_entry_module, inflater, container)

        val toolbar = binder.findView<Toolbar>(R.id.toolbar).also {
            setupToolbar(it)
        }
        toolbar.title = getString(R.string.coordinates)

        actionButton = binder.findView<StandardButton?>(R.id.standard_action_button).also {
            it?.setOnClickListener(::onActionButtonClicked)
        }

        val infoText = binder.findView<TextView?>(R.id.info_text)
        // Only SHOW_ON_MAP gets the show-on-map label; both tour planner modes get the done texts.
        if (type == Type.SHOW_ON_MAP) {
            actionButton?.text = getString(R.string.coordinates_showonmap)
            infoText?.text = getString(R.string.coordinates_enter_showmap)
        } else {
            actionButton?.text = getString(R.string.done)
            infoText?.text = getString(R.string.coordinates_enter_done)
        }

        // Stays disabled until an entry view reports an active state through onTypeStateChanged.
        actionButton?.isEnabled = false

        binder.findView<ImageView?>(R.id.info_icon).also {
            it?.setOnClickListener(::onInfoIconClicked)
        }

        listContainer = binder.findView(R.id.coordinates_list)

        val rootView = binder.root
        onViewAttached(rootView)

        return rootView
    }

    // ================================================================================
    // Callbacks

    private fun onActionButtonClicked(v: View) {
        // With no field ever focused there is nothing to submit, so a click does nothing.
        val id = focusedType ?: return
        // submit() on the focused view is what ends in onCoordinatesChanged when its input
        // converts.
        listContainer?.childViews?.firstOrNull { (it as CoordinatesEntryView).type == id }?.also {
            (it as CoordinatesEntryView).submit()
        }
    }

    private fun onInfoIconClicked(v: View) {
        NavigationActions.showKnowledgePages(this,
            listOf(KnowledgePageFragment.Config(NavigationActions.HelpPage.COORDINATES)))
    }

    /**
     * Views are appended in list order, and type strings not matched by any branch are skipped;
     * each view gets this fragment as its conversion listener.
     */
    private fun addCoordinateViews(types: List<String>) =
        types.forEach {
            when (it) {
                CoordinatesItem.Type.DD.mRawValue -> {
                    listContainer?.addView(DdCoordinatesView(requireContext()).apply {
                        setConversionListener(this@CoordinatesEntryFragment)
                    })
                }
                CoordinatesItem.Type.DMS.mRawValue -> {
                    listContainer?.addView(DmsCoordinatesView(requireContext()).apply {
                        setConversionListener(this@CoordinatesEntryFragment)
                    })
                }
                CoordinatesItem.Type.UTM.mRawValue -> {
                    listContainer?.addView(UtmCoordinatesView(requireContext()).apply {
                        setConversionListener(this@CoordinatesEntryFragment)
                    })
                }
                "british" -> {
                    listContainer?.addView(BritishCoordinatesView(requireContext()).apply {
                        setConversionListener(this@CoordinatesEntryFragment)
                    })
                }
                "swiss" -> {
                    listContainer?.addView(SwissCoordinatesView(requireContext()).apply {
                        setConversionListener(this@CoordinatesEntryFragment)
                    })
                }
                CoordinatesItem.Type.W3W.mRawValue -> {
                    listContainer?.addView(W3wCoordinatesView(requireContext()).apply {
                        setConversionListener(this@CoordinatesEntryFragment)
                    })
                }
                else -> {
                }
            }
        }

    private fun updateCoordinateValues(values: List<Pair<String, String>>?) {
        // Returns at once without a container; views whose type has no pair in values keep their
        // current text.
        for (i in 0 until (listContainer?.childCount ?: return)) {
            val view = listContainer?.getChildAt(i)
            values?.firstOrNull { it.first == (view as CoordinatesEntryView).type }?.also {
                (view as CoordinatesEntryView).onCoordinateStateChanged(it.second, true)
            }
        }
    }

    private fun showW3wAddress(address: String?) {
        listContainer?.childViews?.firstOrNull { it is W3wCoordinatesView }?.also {
            (it as W3wCoordinatesView).onCoordinateStateChanged(address, true)
        }
    }

    // ================================================================================
    // Conversion listener

    override fun onCoordinatesChanged(projCoordinate: org.locationtech.proj4j.ProjCoordinate) {
        if (type == Type.SHOW_ON_MAP) {
            // Without a top module map host, the converted coordinate is dropped with no feedback.
            val mapHost = navigationHost.topModule?.mapHost ?: return

            // The work waits until the map is ready, so it may run later than this call.
            mapHost.whenMapReady { mapInteraction ->
                onCoordinatesOnMap(projCoordinate, mapInteraction)
            }
        } else {
            // Locations outside the project region only show an alert, and the screen stays open
            // so the user can correct the input.
            if (BoundingBoxUtils.isOutsideProjectRegion(
                    requireContext(),
                    ApiLocation(projCoordinate.y, projCoordinate.x)
                )
            ) {
                // show alert not in project region
                showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(getString(R.string.alert_not_in_project_region))
                        .setPositiveButton(getString(R.string.close))
                        .build(), null
                )
            } else {
                // hand the selected location back as a fragment result
                val requestKey =
                    if (type == Type.TOUR_PLANNER_MAP) KEY_SELECTED_LOCATION_FOR_MAP else KEY_SELECTED_LOCATION_FOR_SEGMENT

                val result = Bundle()
                BundleUtils.put(
                    result, KEY_LOCATION, ApiLocation(projCoordinate.y, projCoordinate.x)
                )
                // The result is set before the pop so the listener receives it once this screen is
                // gone.
                setFragmentResult(requestKey, result)

                navigationHost.popCurrent()
            }
        }
    }

    private fun onCoordinatesOnMap(projCoordinate: org.locationtech.proj4j.ProjCoordinate, mapInteraction: MapBoxFragment.MapInteraction) {
        if (BoundingBoxUtils.isOutsideProjectRegion(
                requireContext(),
                ApiLocation(projCoordinate.y, projCoordinate.x)
            )
        ) {
            // show alert not in project region
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.alert_not_in_project_region))
                    .setPositiveButton(getString(R.string.close))
                    .build(), null
            )
        } else {
            // The entry screen is popped before the snippet activity starts, so going back from
            // the snippet does not return here.
            navigationHost.popCurrent()

            val context = requireContext()
            val snippet = WaypointSnippetProvider.create(
                context,
                ApiLocation(projCoordinate.y, projCoordinate.x),
                showOnMap = true
            )
            val intent: Intent = IntentFactory.createSnippetIntent(
                requireContext(), snippet
            )
            startActivity(intent)
        }
    }

    override fun onTypeChanged(coordinateW3W: String) {
        // Searching needs the network; offline, the user only sees a short toast and the view
        // model is not called.
        if (ConnectivityUtils.isNetworkAvailable(requireContext())) {
            viewModel.searchW3w(coordinateW3W)
        } else {
            Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Focus is always recorded; the dialog appears only when a different format lost focus earlier
     * and has not been resolved yet.
     */
    override fun onTypeSelected(focusedType: String) {
        this.focusedType = focusedType

        // For example, after typing in format A and then tapping format B, onTypeCleared set
        // unFocusedType to A, and focusing B asks whether to switch.
        if (unFocusedType != null && unFocusedType != focusedType) {
            showDialog(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.coordinates_changeCoordHeader))
                    .setMessage(getString(R.string.coordinates_changeCoordWarning))
                    .setPositiveButton(getString(R.string.Change))
                    .setNegativeButton(getString(R.string.cancel))
                    .setCheckBoxChecked(false)
                    .build(), DIALOG_COORDINATES_CHANGED
            )

        } else {
            // Highlighting happens only when focus does not change format.
            listContainer?.childViews?.firstOrNull { (it as CoordinatesEntryView).type == this.focusedType }
                ?.also {
                    (it as CoordinatesEntryView).setHighlighted(true)
                }
        }
    }

    override fun onTypeCleared(unFocusedType: String) {
        this.unFocusedType = unFocusedType
    }

    /**
     * Positive clears the old format's view and selects the new one, while negative selects the
     * old one again; both paths end by clearing unFocusedType.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, buttonId: Int) {
        // Dialogs are told apart by tag; the not-in-region alerts are shown with a null tag and
        // never match here.
        if (DIALOG_COORDINATES_CHANGED == fragment.tag) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                listContainer?.childViews?.firstOrNull { (it as CoordinatesEntryView).type == unFocusedType }
                    ?.also {
                        (it as CoordinatesEntryView).reset(unFocusedType)
                    }

                listContainer?.childViews?.firstOrNull { (it as CoordinatesEntryView).type == focusedType }
                    ?.also {
                        (it as CoordinatesEntryView).selectType(focusedType)
                    }

            } else {
                listContainer?.childViews?.firstOrNull { (it as CoordinatesEntryView).type == unFocusedType }
                    ?.also {
                        (it as CoordinatesEntryView).selectType(unFocusedType)
                    }
            }
            unFocusedType = null
        }
    }

    override fun onTypeStateChanged(type: String, active: Boolean) {
        // Reflects the latest report from any view, whatever its type.
        actionButton?.isEnabled = active
    }

    companion object {

        /**
         * Keys shared by arguments, saved state and the result bundle; KEY_LOCATION is used in all
         * three.
         */
        private const val ARGS_ACTION_TYPE = "action_type"
        private const val KEY_LOCATION = "location"
        private const val KEY_SELECTED_LOCATION_FOR_MAP = "selected_location_for_map"
        private const val KEY_SELECTED_LOCATION_FOR_SEGMENT = "selected_location_for_segment"
        private const val DIALOG_COORDINATES_CHANGED = "coordinates_changed_dialog"

        /**
         * Converts the platform Location to ApiLocation; a null location is stored as null and
         * leaves the list unseeded.
         */
        @JvmStatic
        fun create(type: Type, location: Location?): CoordinatesEntryFragment =
            CoordinatesEntryFragment().apply {
                val args = Bundle().apply {
                    putString(ARGS_ACTION_TYPE, type.name)
                    BundleUtils.put(this, KEY_LOCATION, location?.let { LocationConverter.toApiLocation(it) })
                }

                arguments = args
            }

    }
}
