package com.zendelix.showcase.map.coordinates

import android.content.Context
import com.zendelix.text.CoordinateFormat

/**
 * Entry of a position in the Swiss grid (easting / northing).
 */
class SwissCoordinatesView(context: Context) :
    SingleFieldCoordinatesView(context, "swiss", CoordinateFormat.SWISS_GRID, "600000 / 200000")
