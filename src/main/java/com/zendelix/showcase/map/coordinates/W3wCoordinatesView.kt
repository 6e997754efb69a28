package com.zendelix.showcase.map.coordinates

import android.content.Context
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import org.locationtech.proj4j.ProjCoordinate

/**
 * Entry of a what3words address ("word.word.word"): the address is handed to the listener to be
 * looked up ([ConversionListener.onTypeChanged]); the position comes back from the lookup.
 */
class W3wCoordinatesView(context: Context) :
    SingleFieldCoordinatesView(context, CoordinatesItem.Type.W3W.mRawValue, null, "index.home.raft") {

    override fun createCoordinatesItem(type: String, coordinate: String): ProjCoordinate? {
        // A leading "/" run is dropped, e.g. "///index.home.raft" becomes "index.home.raft".
        val address = coordinate.trim().trimStart('/')
        // Three dot-separated parts is the only check made here; the words themselves are not
        // looked at.
        if (address.split('.').size == 3) {
            clearError()
            listener?.onTypeChanged(address)
        } else {
            showError(context.getString(com.zendelix.showcase.R.string.coordinates_invalidcoordinate))
        }
        // Always null: the position comes back later from the lookup, not from this call.
        return null
    }
}
