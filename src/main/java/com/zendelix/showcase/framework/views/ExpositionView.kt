/*
 * Shows one indicator image per exposition, eight in all, and lets callers show or hide them one
 * at a time, in groups or all at once. Both constructors inflate the same layout and look up the
 * images, so any setter works right after construction.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.R

class ExpositionView : androidx.coordinatorlayout.widget.CoordinatorLayout {

    /**
     * Null when the inflated layout lacks the matching id; every setter uses safe calls, so such
     * an image is skipped.
     */
    private var northImage: ImageView? = null
    private var northEastImage: ImageView? = null
    private var eastImage: ImageView? = null
    private var southEastImage: ImageView? = null
    private var southImage: ImageView? = null
    private var southWestImage: ImageView? = null
    private var westImage: ImageView? = null
    private var northWestImage: ImageView? = null

    /**
     * Used when the view is created from code; the two-argument constructor serves inflation from
     * XML with attributes.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_exposition, this)
        northImage = findViewById(R.id.exposition_0)
        northEastImage = findViewById(R.id.exposition_45)
        eastImage = findViewById(R.id.exposition_90)
        southEastImage = findViewById(R.id.exposition_135)
        southImage = findViewById(R.id.exposition_180)
        southWestImage = findViewById(R.id.exposition_225)
        westImage = findViewById(R.id.exposition_270)
        northWestImage = findViewById(R.id.exposition_315)
    }

    /**
     * Update the set of expositions, which should be visible.
     * @param expositions New set of expositions to display
     * @param show True if the expositions should be shown, False if they should be hidden
     */
    fun setExpositions(expositions: Set<Exposition>, show: Boolean) {
        // Only the listed expositions change; the rest keep their current visibility, and an empty
        // set changes nothing. To show exactly a given set, call hideAll first.
        for (exposition in expositions) {
            setExpositionVisible(exposition, show)
        }
    }

    /**
     * Shows or hides the indicator of a single exposition.
     * @param exposition Exposition to update
     * @param visible If exposition should be visible
     */
    fun setExpositionVisible(exposition: Exposition, visible: Boolean) {
        // GONE also removes the image from layout measurement, unlike INVISIBLE.
        val visibility = if (visible) View.VISIBLE else View.GONE

        when (exposition) {
            Exposition.NORTH -> northImage?.visibility = visibility
            Exposition.NORTH_EAST -> northEastImage?.visibility = visibility
            Exposition.EAST -> eastImage?.visibility = visibility
            Exposition.SOUTH_EAST -> southEastImage?.visibility = visibility
            Exposition.SOUTH -> southImage?.visibility = visibility
            Exposition.SOUTH_WEST -> southWestImage?.visibility = visibility
            Exposition.WEST -> westImage?.visibility = visibility
            Exposition.NORTH_WEST -> northWestImage?.visibility = visibility
        }
    }

    /**
     * Hides the indicators of all expositions.
     */
    fun hideAll() {
        // Sets all eight images to GONE, whether or not they were shown before.
        northImage?.visibility = View.GONE
        northEastImage?.visibility = View.GONE
        eastImage?.visibility = View.GONE
        southEastImage?.visibility = View.GONE
        southImage?.visibility = View.GONE
        southWestImage?.visibility = View.GONE
        westImage?.visibility = View.GONE
        northWestImage?.visibility = View.GONE
    }
}
