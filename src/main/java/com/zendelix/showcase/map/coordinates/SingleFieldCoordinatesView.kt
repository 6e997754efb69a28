package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.text.InputType
import com.zendelix.format.CoordinateFormatter
import com.zendelix.showcase.R
import com.zendelix.text.CoordinateFormat
import org.locationtech.proj4j.ProjCoordinate

/**
 * A coordinate entry of one type in a single field: the whole position written in the type's
 * format (e.g. "32T 659327 5221112"), read with [CoordinateFormatter.parse].
 */
abstract class SingleFieldCoordinatesView(
    context: Context,
    type: String,
    private val format: CoordinateFormat?,
    placeholder: String,
    inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
) : CoordinatesEntryView(context) {

    protected val field = EditTextField(context)

    init {
        setTitle(type)
        // The pattern lets any text through; whether it is a position is decided only in
        // createCoordinatesItem, which shows the error.
        field.setConfiguration(
            EditTextField.FieldConfig(Regex(".*"), MAX_LENGTH, placeholder, isNextAction = false, inputType = inputType, listener = this)
        )
        setCoordinatesViews(listOf(field))
    }

    override fun createCoordinatesItem(type: String, coordinate: String): ProjCoordinate? {
        // A view without a format parses nothing, so the position is null and the
        // invalid-coordinate error shows unless a subclass overrides this.
        val position = format?.let { CoordinateFormatter.parse(it, coordinate) }
        if (position == null) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
        } else {
            clearError()
        }
        return position
    }

    /** Shows the position written in this type (null leaves the field as it is). */
    override fun onCoordinateStateChanged(coordinate: String?, isPartOfValidCoordinate: Boolean) {
        // The field is written only when its text differs, so text it already holds is not set
        // again.
        if (coordinate != null && field.text?.toString() != coordinate) {
            field.setText(coordinate)
        }
    }

    private companion object {
        /**
         * The longest text the field takes, in characters.
         */
        const val MAX_LENGTH = 48
    }
}
