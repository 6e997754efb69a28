/*
 * A DmsEntryView subclass builds a row of latitude and longitude fields with N/S and E/W radio
 * groups. It answers the validity check with a flag from its constructor and parses the combined
 * coordinate in the geographic format. A Listener keeps the last coordinate the row reports. One
 * test types both parts and submits to get a converted coordinate; the other submits with the
 * refusing flag, then resets the row.
 */
package com.zendelix.showcase.map.coordinates

import android.view.View
import android.widget.TextView
import com.zendelix.format.CoordinateFormatter
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.R
import com.zendelix.text.CoordinateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.locationtech.proj4j.ProjCoordinate
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The coordinate entry row: the typed parts and the checked directions make one coordinate that the
 * format converts for the listener, a refusing check stops it, and a reset empties the fields.
 */
@RunWith(RobolectricTestRunner::class)
class CoordinatesEntryViewTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Degrees, minutes and seconds, as a format's row builds them. */
    private class DmsEntryView(private val refuse: Boolean) : CoordinatesEntryView(RuntimeEnvironment.getApplication()) {
        // context here is the view's own context; both fields are created before the init block
        // uses them.
        val latitude = EditTextField(context)
        val longitude = EditTextField(context)

        init {
            setTitle(CoordinatesItem.Type.DMS)
            // Two rows: the latitude with its direction group, then a spacer followed by the
            // longitude with its group.
            setCoordinatesViews(listOf(latitude, getRadioGroup(listOf("N", "S"), 1)),
                listOf(getSpacerView(), longitude, getRadioGroup(listOf("E", "W"))))
        }

        // Returns the flag as given; in these tests true goes with no conversion and false with
        // one.
        override fun validateCoordinate(coordinate: String): Boolean? = refuse

        override fun createCoordinatesItem(type: String, coordinate: String): ProjCoordinate? =
            CoordinateFormatter.parse(CoordinateFormat.GEOGRAPHIC, coordinate)
    }

    private class Listener : CoordinatesEntryView.ConversionListener {
        /**
         * Stays null until a coordinate is reported, and only the latest is kept.
         */
        var converted: ProjCoordinate? = null
        override fun onTypeChanged(type: String) = Unit
        override fun onTypeStateChanged(type: String, ready: Boolean) = Unit
        override fun onTypeCleared(type: String) = Unit
        override fun onCoordinatesChanged(item: ProjCoordinate) {
            converted = item
        }
        override fun onTypeSelected(type: String) = Unit
    }

    @Test
    fun theTypedPartsAndCheckedDirectionsMakeOneCoordinate() {
        val view = DmsEntryView(refuse = false)
        val listener = Listener()
        view.setConversionListener(listener)
        view.latitude.setText("33 30 0")
        view.longitude.setText("151 15 0")

        view.submit()

        assertEquals("Degrees, minutes, seconds", view.findViewById<TextView>(R.id.title).text.toString())
        // y holds the latitude and x the longitude: 33 + 30/60 = 33.5, taken as south, so -33.5;
        // 151 + 15/60 = 151.25, east.
        assertEquals(-33.5, listener.converted!!.y, 1e-9)
        assertEquals(151.25, listener.converted!!.x, 1e-9)
    }

    @Test
    fun aRefusedCoordinateIsNotConvertedAndAResetEmptiesTheRow() {
        val view = DmsEntryView(refuse = true)
        val listener = Listener()
        view.setConversionListener(listener)
        view.latitude.setText("47 0 0")
        // The error is shown before the submit, so the reset below has one to hide.
        view.showError("Not a position")

        view.submit()
        assertNull(listener.converted)

        // A reset with the DMS type's raw value empties the typed field and hides the error
        // message.
        view.reset(CoordinatesItem.Type.DMS.mRawValue)
        assertEquals("", view.latitude.text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.error_message).visibility)
    }
}
