/*
 * Shows an address and a list of titled coordinate values, and shares them as plain text from the
 * toolbar's share menu. The factory stores only a non-empty address, non-empty items and a
 * non-null location in the arguments. onCreateView reads them from saved state when present,
 * otherwise from the arguments. onSaveInstanceState writes the current fields back under the same
 * keys, so they survive recreation.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.R

class CoordinatesModuleFragment : ModuleFragment() {

    companion object {
        private const val ARG_LOCATION_ADDRESS = "ARG_LOCATION_ADDRESS"
        private const val ARG_COORDINATES_ITEMS = "ARG_COORDINATES_ITEMS"
        private const val ARG_LOCATION = "location"

        @JvmStatic
        fun newInstance(
                address: String?,
                items: List<CoordinatesItem>?,
                location: ApiLocation?
        ): CoordinatesModuleFragment {
            val arguments = Bundle()
            // Every instance gets the details title and the share menu; the address and
            // coordinates vary per instance.
            arguments.putInt("module_title_id", R.string.details)
            arguments.putInt("module_toolbar_menu_id", R.menu.share)
            if (!address.isNullOrEmpty()) {
                arguments.putString(ARG_LOCATION_ADDRESS, address)
            }
            if (!items.isNullOrEmpty()) {
                BundleUtils.putCoordinatesItems(arguments, ARG_COORDINATES_ITEMS, items)
            }
            if (location != null) {
                BundleUtils.put(arguments, ARG_LOCATION, location)
            }
            val fragment = CoordinatesModuleFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    private var coordinatesView: CoordinatesView? = null
    private var coordinatesItems: List<CoordinatesItem> = emptyList()
    private var locationText: TextView? = null
    private var address: String? = null
    private var location: ApiLocation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinder = ViewBinder.inflate(R.layout.fragment_coordinates_module, inflater, container)
        // Saved state takes precedence over the arguments. Both use the same keys, so either
        // source fills the fields the same way.
        val arguments = savedInstanceState ?: arguments
        address = arguments?.getString(ARG_LOCATION_ADDRESS)
        // With no bundle at all the items fall back to an empty list, which leaves no coordinate
        // buttons and adds nothing to the shared text.
        coordinatesItems = arguments?.let { BundleUtils.getCoordinatesItems(it, ARG_COORDINATES_ITEMS) } ?: emptyList()
        location = BundleUtils.getApiLocation(arguments, ARG_LOCATION)
        locationText = viewBinder.findView(R.id.location_text) as TextView?
        coordinatesView = viewBinder.findView(R.id.coordinates_view) as CoordinatesView?

        locationText?.visibility = if (address == null) View.GONE else View.VISIBLE
        // Header options are set only when an address exists, alongside the visible address text.
        address?.let {
            locationText?.text = it
            coordinatesView?.setHeaderOptions(true, true)
        }
        coordinatesView?.addCoordinateButtons(coordinatesItems, this)

        (viewBinder.findView(R.id.toolbar) as Toolbar).let {
            setupToolbar(it)
            it.setOnMenuItemClickListener { menuItem -> onMenuItemClicked(menuItem) }
        }
        val view = viewBinder.getRoot()
        onViewAttached(view)
        return view
    }

    private fun onMenuItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.share) {
            // Address "Main St" with one item titled "Lat" valued "47.1" gives "Main St\nLat
            // 47.1". Without an address the text starts with a line break.
            var body = address ?: ""
            for (coordinatesItem in coordinatesItems) {
                body += "\n${coordinatesItem.title} ${coordinatesItem.value}"
            }
            startActivity(IntentFactory.createShareTextIntent(
                    requireContext(), body, getTitle()))
            return true
        }
        // Returning false leaves other menu items unhandled here.
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        BundleUtils.putCoordinatesItems(outState, ARG_COORDINATES_ITEMS, coordinatesItems)
        // A null address is written as null, so after recreation the address row stays hidden.
        outState.putString(ARG_LOCATION_ADDRESS, address)
        BundleUtils.put(outState, ARG_LOCATION, location)
        super.onSaveInstanceState(outState)
    }

}
