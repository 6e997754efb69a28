package com.zendelix.showcase.tourplanner

import androidx.lifecycle.ViewModel

/**
 * The labels of a planned route's waypoints on the map and in its list, by position: "A" for the
 * start, then "B", "C" ... "Z", "AA", "AB" ... The editing screens share it through their activity.
 */
class SegmentIconNames : ViewModel() {

    /**
     * Starts the names of a new plan. The names follow the waypoints' positions, so no name of the
     * plan before is kept that would have to be dropped.
     */
    fun reset() {
    }

    companion object {

        /** The label of the waypoint at [index] (0 gives "A", 25 "Z", 26 "AA"). */
        @JvmStatic
        fun getIconName(index: Int): String {
            val name = StringBuilder()
            var rest = index
            while (rest >= 0) {
                // Digits run A to Z with no zero, so each step below takes one off: 26 gives A
                // then A, so "AA"; 701 gives "ZZ".
                name.insert(0, 'A' + rest % 26)
                // At 0 this gives -1 and the loop ends, so index 0 still yields one letter.
                rest = rest / 26 - 1
            }
            return name.toString()
        }
    }
}
