/*
 * Renders the directions section for tours in a fixed order. It adds an optional start block with
 * coordinate buttons, an optional destination block, a divider and an ad view, and then the
 * directions text. hasDirections decides whether the module applies, the factory creates the
 * fragment, and handle(Tour) draws everything into the inherited container.
 */
package com.zendelix.showcase.content.verbose.details;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.framework.utils.CollectionUtils;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.content.verbose.views.CoordinatesView;
import com.zendelix.showcase.framework.LayoutHelper;

/**
 * Describes the items for 'Directions' parts. It covers tours.
 */
public class DirectionsFragment extends OoiDetailFragment {

    /**
     * True only for an ooi of type TOUR whose texts exist and contain a non-empty starting point,
     * destination or directions text.
     */
    public static boolean hasDirections(OoiDetailed ooi) {
        return (ooi.getTexts() != null &&
                (CollectionUtils.isNotEmpty(ooi.getTexts().getStartingPoint()) ||
                        CollectionUtils.isNotEmpty(ooi.getTexts().getDestination()) ||
                        CollectionUtils.isNotEmpty(ooi.getTexts().getDirections()))) && ooi.getType() == OoiType.TOUR;
    }

    /**
     * Stores the directions title resource under "module_title_id"; no other argument is passed.
     */
    public static DirectionsFragment onAddClicked() {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.directions);

        DirectionsFragment fragment = new DirectionsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void handle(Tour tour) {
        // When texts are null, only the divider and the ad view are added.
        if (tour.getTexts() != null) {
            if (tour.getTexts() != null && CollectionUtils.isNotEmpty(tour.getTexts().getStartingPoint())) {
                CoordinatesView coordinatesView = new CoordinatesView(getContext());
                // The coordinate buttons get both the tour coordinates and this fragment; the
                // starting-point text then becomes the view's header content.
                coordinatesView.addCoordinateButtons(tour.getCoordinates(), this);
                coordinatesView.setHeader(com.zendelix.showcase.R.string.start, tour.getTexts().getStartingPoint(), true);
                getContainer().addView(coordinatesView);
            }
            if (tour.getTexts() != null && CollectionUtils.isNotEmpty(tour.getTexts().getDestination())) {
                View topSpace = new View(requireContext());
                // A 16 dp blank view separates the destination header from whatever comes before
                // it.
                addToContainer(topSpace, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(requireContext(), 16));
                LayoutHelper.addDescriptionHeader(requireContext(), getContainer(), R.string.destination, tour.getTexts().getDestination(), false);
            }
        }
        // The divider and the ad view are added whatever the texts contain.
        LayoutHelper.addDivider(requireContext(), getContainer());

        LayoutHelper.addAdMobView(this, getContainer(), tour);
        if (tour.getTexts() != null) {
            // Called whenever texts exist, without checking whether the directions text itself is
            // empty.
            LayoutHelper.addHeaderWithText(requireContext(), getContainer(), R.string.directions, tour.getTexts().getDirections());
        }
    }

}
