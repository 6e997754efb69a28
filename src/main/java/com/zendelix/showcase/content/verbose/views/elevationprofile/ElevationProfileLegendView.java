package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The legend below an elevation profile: one row per way type.
 */
public class ElevationProfileLegendView extends LinearLayout {

    public ElevationProfileLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
