package com.zendelix.showcase.map.coordinates

import android.content.Context
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.text.CoordinateFormat

/**
 * Entry of a position in UTM zone, band, easting and northing.
 */
class UtmCoordinatesView(context: Context) :
    SingleFieldCoordinatesView(context, CoordinatesItem.Type.UTM.mRawValue, CoordinateFormat.UTM, "32T 659327 5221112")
