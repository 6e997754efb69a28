package com.zendelix.showcase.map.coordinates

import android.content.Context
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.text.CoordinateFormat

/**
 * Entry of a position in degrees, minutes and seconds.
 */
class DmsCoordinatesView(context: Context) :
    SingleFieldCoordinatesView(context, CoordinatesItem.Type.DMS.mRawValue, CoordinateFormat.GEOGRAPHIC, "47° 7' 24.44\" N, 11° 7' 24.44\" E")
