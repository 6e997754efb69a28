package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.location.Location
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.R
import com.zendelix.text.CoordinateFormat
import java.util.Locale

/**
 * Labels of coordinates: the name of a coordinate type, and the extended label of a position.
 */
object CoordinateLabelFormatter {

    /**
     * The name of a coordinate type given by its raw value (e.g. "dms"); a type without a name is
     * shown in capitals.
     */
    @JvmStatic
    fun format(context: Context, type: String): String {
        return when (CoordinatesItem.Type.from(type)) {
            CoordinatesItem.Type.DD -> context.getString(R.string.coordinates_type_dd)
            CoordinatesItem.Type.DMS -> context.getString(R.string.coordinates_type_dms)
            CoordinatesItem.Type.UTM -> context.getString(R.string.coordinates_type_utm)
            CoordinatesItem.Type.W3W -> context.getString(R.string.coordinates_type_w3w)
            // A raw value of no known type, e.g. "swiss", is shown as "SWISS"; Locale.ROOT keeps
            // the capitals the same whatever the device language.
            null -> type.uppercase(Locale.ROOT)
        }
    }

    /** The name of a coordinate type with the item's own title after it, when it has one. */
    @JvmStatic
    fun formatLabel(context: Context, type: String, title: String?): String {
        val name = format(context, type)
        // Null and "" both give the bare name, so no empty "()" is ever shown.
        return if (title.isNullOrEmpty()) name else "$name ($title)"
    }

    /**
     * The extended label of a position: its [coordinates] text, then the position in UTM under
     * the type's name.
     */
    @JvmStatic
    fun format(context: Context, coordinates: String, location: Location): String {
        val utm = OoiFormatter.create(context).coordinateFormatter
            .format(location.latitude, location.longitude)
            .format(CoordinateFormat.UTM)
        // The UTM name comes through format, so it reads the same as the type's name elsewhere.
        return coordinates + "\n" + format(context, CoordinatesItem.Type.UTM.mRawValue) + ": " + utm
    }
}
