/*
 * A frame that creates its own elevation profile view, stretched to fill it. The getter hands that
 * inner view out so callers bind data to it directly.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The page of the elevation profile pager that holds the profile itself.
 */
public class ElevationProfileContainer extends FrameLayout {

    private final ElevationProfileView elevationProfileView;

    public ElevationProfileContainer(Context context) {
        super(context);
        elevationProfileView = new ElevationProfileView(context);
        addView(elevationProfileView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ElevationProfileView getElevationProfileView() {
        return elevationProfileView;
    }
}
