package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zendelix.showcase.framework.AdManager;

/**
 * Stand-in for the ad slot view: the ad service is not rebuilt, so this view never shows an ad; it stays
 * empty and hidden (gone) once asked to load.
 */
public class AdMobView extends FrameLayout {

    /**
     * -1 means no position; reset() returns the slot to it.
     */
    private int position = -1;

    /**
     * @param origin where the slot sits (the ad service picked its ad unit by it)
     * @param large  whether the slot was meant for a large ad
     */
    public AdMobView(Context context, AdManager.AdOrigin origin, boolean large) {
        super(context);
    }

    /** A slot placed in a layout. */
    public AdMobView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The list position this slot is shown at. */
    public void setPosition(int position) {
        this.position = position;
    }

    /** Clears what an earlier position left in the slot. */
    public void reset() {
        // Child views are removed so a recycled slot starts empty.
        removeAllViews();
        position = -1;
    }

    /** With no ad service there is no ad to load: the slot stays empty and takes no room. */
    public void load() {
        setVisibility(View.GONE);
    }
}
