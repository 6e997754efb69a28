package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.tourplanner.TourPlannerViewModel
import com.zendelix.showcase.tourplanner.WayPointsFragment

/**
 * The route planner: hosts the way points of the planned tour ([WayPointsFragment], which shares
 * this screen's planner view model). It starts empty, from a template tour, or between a start
 * and an end point; a planner that is already open takes new points through its intent data.
 */
class TourPlannerFragment : MapModuleFragment(), WayPointsFragment.Listener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        setupToolbar(root.findViewById<Toolbar>(R.id.toolbar))
        // Save is the only menu item added, so handleMenuItem treats any item as Save.
        root.findViewById<Toolbar>(R.id.toolbar).menu.add(R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Hides this screen's view while a child fragment is on the back stack; it shows again
        // once the stack is empty.
        childFragmentManager.addOnBackStackChangedListener { view?.visibility = if (childFragmentManager.backStackEntryCount > 0) View.INVISIBLE else View.VISIBLE }
        // The plain list layout is reused as a container: no background, no list, and the child
        // container takes the full height.
        root.background = null
        root.findViewById<View>(R.id.recycler_view).visibility = View.GONE
        root.findViewById<View>(R.id.plain_list_child_container).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // On recreation the fragment manager restores the way points fragment and the view model
        // keeps the route, so neither is added or planned again.
        if (childFragmentManager.findFragmentById(R.id.plain_list_child_container) == null) {
            planRoute()
            childFragmentManager.beginTransaction()
                .add(R.id.plain_list_child_container, WayPointsFragment.create(arguments?.getString(ARG_TEMPLATE_ID), false))
                .commit()
        }
        onViewAttached(root)
        return root
    }

    override fun handleIntentData(intentData: Bundle): Boolean {
        // Data with neither a start nor an end point is left unhandled.
        if (!intentData.containsKey(ARG_START) && !intentData.containsKey(ARG_END)) {
            return false
        }
        // Merged into the arguments so planRoute reads it and it survives recreation; an end point
        // alone is stored but plans nothing.
        arguments = (arguments ?: Bundle()).apply { putAll(intentData) }
        planRoute()
        return true
    }

    /** A tap on the map above the way points shows the whole map, where a long press adds a way point and shows them again. */
    override fun onMapRequested(client: WayPointsFragment) {
        onFullscreenEntered()
    }

    /** An empty row ("Choose a starting point", "Choose the next point") is chosen on the map. */
    override fun onSegmentSelected(client: WayPointsFragment, index: Int, segment: OoiSnippet?) {
        // Rows that already hold a point are ignored here.
        if (segment == null) onMapRequested(client)
    }

    override fun onMapClicked(mapFragment: MapFragment, position: LatLng): Boolean {
        // Adds the tapped position, then returns to the split view; true consumes the click.
        plannerViewModel().addPoint(LocationConverter.convert(position))
        onFullscreenExited()
        return true
    }

    /** Save stores the planned tour and opens it in the tour editor. */
    override fun handleMenuItem(menuItem: MenuItem): Boolean {
        plannerViewModel().save { navigationDelegate.navigateTo(EditTourFragment.newInstance(it, EditTourFragment.Origin.TOUR_PLANNER), null) }
        return true
    }

    /**
     * Scoped to this fragment, so the same instance outlives configuration changes.
     */
    private fun plannerViewModel() = ViewModelProvider(this)[TourPlannerViewModel::class.java]

    /** Plans from the arguments' start point (to their end point), when they give one. */
    private fun planRoute() {
        // Without a start point nothing is planned, even if an end point is given.
        val start = BundleUtils.getApiLocation(arguments, ARG_START) ?: return
        plannerViewModel().planRoute(start, BundleUtils.getApiLocation(arguments, ARG_END))
    }

    companion object {
        private const val ARG_TEMPLATE_ID = "template_id"
        private const val ARG_START = "start_point"
        private const val ARG_END = "end_point"

        @JvmStatic
        fun newInstance(): TourPlannerFragment = TourPlannerFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.tourplanner) }
        }

        /** The planner as the menu item opens it. */
        @JvmStatic
        fun createDefault(): TourPlannerFragment = newInstance()

        @JvmStatic
        fun newInstance(start: ApiLocation?, end: ApiLocation?): TourPlannerFragment = newInstance().apply {
            // Null points are left out of the arguments, which planRoute reads as absent.
            start?.let { BundleUtils.put(requireArguments(), ARG_START, it) }
            end?.let { BundleUtils.put(requireArguments(), ARG_END, it) }
        }

        /** The planner starting from a copy of the tour [ooiId]. */
        @JvmStatic
        fun createFromTemplate(ooiId: String?): TourPlannerFragment = newInstance().apply {
            requireArguments().putString(ARG_TEMPLATE_ID, ooiId)
        }
    }
}
