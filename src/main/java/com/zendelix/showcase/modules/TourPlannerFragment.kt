package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.tourplanner.TourPlannerViewModel
import com.zendelix.showcase.tourplanner.WayPointsFragment

/**
 * The route planner: hosts the way points of the planned tour ([WayPointsFragment], which shares
 * this screen's planner view model). It starts empty, from a template tour, or between a start
 * and an end point; a planner that is already open takes new points through its intent data.
 */
class TourPlannerFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plain_list, container, false)
        setupToolbar(root.findViewById<Toolbar>(R.id.toolbar))
        root.findViewById<View>(R.id.recycler_view).visibility = View.GONE
        root.findViewById<View>(R.id.plain_list_child_container).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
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
        if (!intentData.containsKey(ARG_START) && !intentData.containsKey(ARG_END)) {
            return false
        }
        arguments = (arguments ?: Bundle()).apply { putAll(intentData) }
        planRoute()
        return true
    }

    /** Plans from the arguments' start point (to their end point), when they give one. */
    private fun planRoute() {
        val start = BundleUtils.getApiLocation(arguments, ARG_START) ?: return
        ViewModelProvider(this)[TourPlannerViewModel::class.java].planRoute(start, BundleUtils.getApiLocation(arguments, ARG_END))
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
