package com.zendelix.showcase.map.coordinates

import android.content.Context
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.text.CoordinateFormat

/**
 * Entry of a position in decimal degrees (latitude, longitude).
 */
class DdCoordinatesView(context: Context) :
    SingleFieldCoordinatesView(context, CoordinatesItem.Type.DD.mRawValue, CoordinateFormat.DECIMAL, "47.123456, 11.123456")
