package com.zendelix.showcase.map.coordinates

import android.content.Context
import com.zendelix.text.CoordinateFormat

/**
 * Entry of a position in the British national grid (letters, easting, northing).
 */
class BritishCoordinatesView(context: Context) :
    SingleFieldCoordinatesView(context, "british", CoordinateFormat.BRITISH_GRID, "TQ 30045 80480")
