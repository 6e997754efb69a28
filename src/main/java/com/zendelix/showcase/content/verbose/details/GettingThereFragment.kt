/*
 * Fills a detail section with travel information: public transit text, a public-transport-friendly
 * marker for tours, getting-there and parking texts, and tour coordinates. When the item has a
 * point, it also turns on the inherited action button. That button opens a two-item chooser dialog
 * under a fixed tag. The dialog's click callback passes the chosen index to navigateTo, which
 * either opens the route planner or starts an external directions intent. The companion helpers
 * are static and take the host fragment as a parameter. hasContent lets callers check beforehand
 * whether this section has anything to show.
 */
package com.zendelix.showcase.content.verbose.details

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.zendelix.framework.LocationUtils
import com.zendelix.framework.util.StringUtils
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.geo.LocationConverter
import com.zendelix.showcase.framework.navigation.NavigationActions
import kotlin.jvm.JvmStatic

class GettingThereFragment : OoiDetailFragment(), AlertDialogFragment.ButtonClickListener {

    override fun onDetailLoaded(detailed: OoiDetailed) {
        // No views are added once the fragment is detached or its state has been saved.
        if (isDetached || isStateSaved) {
            return
        }

        // These flags record which sections were added. They are passed to later headers and to
        // the coordinates view so each knows whether content comes before it.
        var publicTransitAdded = false
        var gettingThereAdded = false
        var parkingAdded = false

        detailed.texts?.let { texts ->
            // 1. Public Transport
            texts.publicTransit?.let {
                LayoutHelper.addDescriptionHeader(requireContext(), container, R.string.publicTransit, it, false)
                publicTransitAdded = true
            }

            // 2. Public Transport Friendly
            if (detailed.type === OoiType.TOUR) {
                // The cast is backed by the type check above.
                if ((detailed as Tour).hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)) {
                    // The divider appears only when transit text sits above the marker.
                    if (publicTransitAdded) {
                        LayoutHelper.addDivider(requireContext(), container)
                    }
                    LayoutHelper.addSelectionButtonFromResource(
                        requireContext(),
                        container,
                        R.string.publicTransportFriendly,
                        com.zendelix.showcase.R.drawable.ic_bus
                    )
                }
            }

            // 3. Getting There
            texts.gettingThere?.let {
                LayoutHelper.addDescriptionHeader(requireContext(), container, R.string.gettingThere, it, publicTransitAdded)
                gettingThereAdded = true
            }

            // 4. Parking
            texts.parking?.let {
                // Example: with only parking text, false is passed; with transit and parking text,
                // true is passed.
                LayoutHelper.addDescriptionHeader(requireContext(), container, R.string.parking, it, publicTransitAdded || gettingThereAdded)
                parkingAdded = true
            }
        }

        // 5. Coordinates
        (detailed as? Tour)?.coordinates?.let { coordinates ->
            val coordinatesView = CoordinatesView(context)
            // True when any of the three text sections was added above the coordinates.
            coordinatesView.setHeaderOptions(publicTransitAdded || gettingThereAdded || parkingAdded)
            container?.addView(coordinatesView)
            coordinatesView.addCoordinateButtons(coordinates, this)
        }

        // 6. Enable action button
        if (detailed.point != null) {
            // The button is enabled only when a point exists, because both navigation choices use
            // that point.
            actionButton?.visibility = View.VISIBLE
            actionButton?.setText(R.string.gettingThere)
            actionButton?.setOnClickListener { showChooser(this, GETTING_THERE_DIALOG_TAG) }
        }
    }

    /**
     * Only the chooser dialog is handled here. which is the index of the selected item, passed on
     * to navigateTo, and the dialog is closed afterwards.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == GETTING_THERE_DIALOG_TAG) {
            ooiDetailed?.let { navigateTo(this, it, which) }
            dismissDialog(GETTING_THERE_DIALOG_TAG)
        }
    }

    companion object {

        private const val GETTING_THERE_DIALOG_TAG = "getting_there_dialog_tag"

        @JvmStatic
        fun newInstance(): GettingThereFragment =
            GettingThereFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.gettingThere)
                }
            }

        @JvmStatic
        fun navigateTo(fragment: ModuleFragment, snippet: OoiSnippet, which: Int) {
            // Index 0 matches the first chooser item (route planner) and 1 the second (getting
            // there); any other value does nothing.
            when (which) {
                0 -> {
                    val location = LocationUtils.getLastKnownLocation(fragment.context)?.let {
                        LocationConverter.toApiLocation(it)
                    }

                    // With a last known location, the planner routes from there to the point.
                    // Otherwise it opens with the point as the start and no destination.
                    if (location != null) {
                        NavigationActions.openRoutePlannerForRoute((fragment as BaseFragment), location, snippet.point)
                    } else {
                        NavigationActions.openRoutePlannerForRoute((fragment as BaseFragment), snippet.point, null)
                    }
                }

                1 -> startNavigation(
                    fragment,
                    snippet
                )
            }
        }

        @JvmStatic
        fun startNavigation(fragment: Fragment, snippet: OoiSnippet) {
            // Starts an activity from the intent built for the snippet's point.
            fragment.startActivity(IntentFactory.createDirectionsIntent(fragment.requireContext(), snippet.point))
        }

        @JvmStatic
        fun showChooser(fragment: ModuleFragment, tag: String) {
            // The item order here fixes the indices that navigateTo switches on.
            fragment.showDialog(
                AlertDialogFragment.builder()
                    .setPositiveButton(fragment.getString(R.string.tourplanner_next))
                    .setItems(listOf(fragment.getString(R.string.tourplanner), fragment.getString(R.string.gettingThere)))
                    .build(),
                tag
            )
        }

        @JvmStatic
        fun hasContent(detailed: OoiDetailed): Boolean {
            val coordinates = (detailed as? Tour)?.coordinates
            val texts = detailed.texts
            // True for a tour with non-empty coordinates, or for any item where at least one of
            // the three texts has text. The public-transport-friendly label alone does not count.
            return (coordinates?.isNotEmpty() == true)
                    || (texts != null && (StringUtils.hasText(texts.publicTransit) || StringUtils.hasText(texts.gettingThere) || StringUtils.hasText(texts.parking)))
        }
    }

}
