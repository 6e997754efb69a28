/*
 * Dashboard panel that lays out up to four stat cells in two side-by-side columns: cells one and
 * two in the start column, cells three and four in the end column. Each CellType builds a fresh
 * view. setCell puts that view into a FrameLayout cell and then updateLayout hides empty cells,
 * hides dividers that no longer separate two visible cells, and adjusts the weight sums.
 * bindRouteCourse and bindDataCollector fan out to each cell's children that implement the
 * matching interface.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.geo.childViews
import com.zendelix.showcase.navigation.crossing.CountdownView
import com.zendelix.showcase.navigation.crossing.OoiViewTarget
import com.zendelix.showcase.navigation.crossing.RouteCrossingView
import com.zendelix.showcase.R
import com.zendelix.showcase.R as NavigationR

class RouteCourseView(
    context: Context,
    views: List<CellType?>?
) : LinearLayout(context), OoiViewTarget, DataCollectorBindable {

    enum class CellType {

        CURRENT_SPEED_VIEW,
        AVERAGE_SPEED_VIEW,
        MOVING_TIME_VIEW,
        RECORDING_TIME_VIEW,

        CURRENT_ALTITUDE_VIEW,
        CROSSING_VIEW,
        REMAINING_DISTANCE_VIEW,
        REMAINING_TIME_VIEW;

        /**
         * Each call builds a new view; speed, time and altitude use TrackStatView, the remaining
         * values use CountdownView, and CROSSING_VIEW uses RouteCrossingView.
         */
        fun createView(context: Context): View = when (this) {

            CURRENT_SPEED_VIEW -> TrackStatView(context, NavigationR.string.nav_dashboard_label_currentspeed, R.drawable.ic_speedometer_16dp, CurrentSpeedFunction(context))
            AVERAGE_SPEED_VIEW -> TrackStatView(context, NavigationR.string.nav_dashboard_label_avrgspeed, R.drawable.ic_average_16dp, AverageSpeedFunction(context))
            MOVING_TIME_VIEW -> TrackStatView(context, NavigationR.string.nav_dashboard_label_movtime, R.drawable.ic_clock_16dp, MovingTimeFunction(context))
            RECORDING_TIME_VIEW -> TrackStatView(context, NavigationR.string.tracking_panel_total_time, R.drawable.ic_clock_16dp, RecordingTimeFunction(context))

            CURRENT_ALTITUDE_VIEW -> TrackStatView(context, NavigationR.string.nav_dashboard_label_currentaltitude, R.drawable.ic_highest_point, CurrentAltitudeFunction(context))
            CROSSING_VIEW -> RouteCrossingView(context)
            REMAINING_DISTANCE_VIEW -> CountdownView(context, NavigationR.string.nav_dashboard_label_distancetogo, R.drawable.ic_arrow_left_right_16dp, RemainingDistanceFunction(context))
            REMAINING_TIME_VIEW -> CountdownView(context, NavigationR.string.nav_dashboard_label_timetogo, R.drawable.ic_clock_16dp, RemainingTimeFunction(context))
        }
    }

    /**
     * These lateinit fields are assigned in initialize, so setCell and updateLayout must not run
     * before it.
     */
    private lateinit var startCellLayout: LinearLayout
    private lateinit var endCellLayout: LinearLayout
    private lateinit var cells: Array<FrameLayout>

    private lateinit var verticalDivider: View
    private lateinit var horizontalDividerStart: View
    private lateinit var horizontalDividerEnd: View

    init {
        initialize(context, views)
    }

    fun initialize(
        context: Context,
        views: List<CellType?>?
    ) {

        // Inflate Layout
        inflate(context, R.layout.view_route_course_view_container, this)

        setBackgroundColor(ContextCompat.getColor(context, NavigationR.color.oa_white))

        // Set up layout
        orientation = HORIZONTAL
        // With two halves, each column takes half the width until updateLayout lowers the sum when
        // a column is empty.
        weightSum = 2f

        startCellLayout = findViewById(R.id.start_cell_layout)
        endCellLayout = findViewById(R.id.end_cell_layout)

        cells = arrayOf(
            findViewById(R.id.cell_one),
            findViewById(R.id.cell_two),
            findViewById(R.id.cell_three),
            findViewById(R.id.cell_four)
        )

        verticalDivider = findViewById(R.id.divider_vertical)
        horizontalDividerStart = findViewById(R.id.divider_horizontal_start)
        horizontalDividerEnd = findViewById(R.id.divider_horizontal_end)

        // Null entries, and indices past the end of the list, leave that cell empty, and
        // updateLayout hides it.
        views?.let {
            for (i in 0..4) {
                val viewType = it.getOrNull(i) ?: continue
                setCell(i, viewType)
            }
        }
    }

    /**
     * Forwards only to each cell's direct children; children that are not OoiViewTarget are
     * skipped.
     */
    override fun bindRouteCourse(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {
        for (cell in cells) {
            for (child in cell.childViews) {
                (child as? OoiViewTarget)?.bindRouteCourse(oa, glideRequests, formatter, routeCourse)
            }
        }
    }

    override fun bindDataCollector(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, dataCollectorBundle: DataCollectorBundle) {
        for (cell in cells) {
            for (child in cell.childViews) {
                (child as? DataCollectorBindable)?.bindDataCollector(oa, glideRequests, formatter, dataCollectorBundle)
            }
        }
    }

    /**
     * Index i goes to cell i, so more than four entries throw from setCell. Cells beyond the
     * list's length keep their current content.
     */
    fun setCells(innerViews: List<CellType>) {
        innerViews.forEachIndexed { index, cellType -> setCell(index, cellType) }
    }

    /**
     * Replaces whatever the cell held before. An index outside 0..3 throws
     * IllegalArgumentException, and the new view is already built by then. Layout is recomputed
     * after every single cell.
     */
    fun setCell(index: Int, viewType: CellType) {
        val innerView = viewType.createView(context)
        val cell = cells.getOrNull(index) ?: throw IllegalArgumentException("Cell index must be in [0,3]")

        cell.removeAllViews()
        cell.addView(innerView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        updateLayout()
    }

    private fun updateLayout() {

        // Hide InnerViews without Children
        for (cell in cells) {

            // GONE rather than INVISIBLE, so an empty cell takes up no space in its column.
            cell.visibility = if (cell.childCount == 0) View.GONE else View.VISIBLE
        }

        // Update Dividers & Weights
        val isInnerViewOneGone = cells[0].visibility != View.VISIBLE
        val isInnerViewTwoGone = cells[1].visibility != View.VISIBLE
        val isInnerViewThreeGone = cells[2].visibility != View.VISIBLE
        val isInnerViewFourGone = cells[3].visibility != View.VISIBLE

        // Each horizontal divider separates the two cells of one column, so it shows only when
        // both of them are visible.
        horizontalDividerStart.visibility = when {
            isInnerViewOneGone || isInnerViewTwoGone -> View.GONE
            else -> View.VISIBLE
        }

        horizontalDividerEnd.visibility = when {
            isInnerViewThreeGone || isInnerViewFourGone -> View.GONE
            else -> View.VISIBLE
        }

        // The vertical divider separates the columns and hides when either column has no visible
        // cell.
        verticalDivider.visibility = when {
            (isInnerViewOneGone && isInnerViewTwoGone) || (isInnerViewThreeGone && isInnerViewFourGone) -> View.GONE
            else -> View.VISIBLE
        }

        // The sum drops to 1 as soon as either cell of the column is gone.
        startCellLayout.weightSum = when {
            isInnerViewOneGone || isInnerViewTwoGone -> 1f
            else -> 2f
        }

        endCellLayout.weightSum = when {
            isInnerViewThreeGone || isInnerViewFourGone -> 1f
            else -> 2f
        }

        // Example: only cells three and four are set. The vertical divider and the start divider
        // hide, the end divider shows, endCellLayout keeps weight sum 2 and the root drops to 1.
        this.weightSum = when {
            (isInnerViewOneGone && isInnerViewTwoGone) || (isInnerViewThreeGone && isInnerViewFourGone) -> 1f
            else -> 2f
        }
    }
}
