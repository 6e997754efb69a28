package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.format.CoordinateFormatter
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.text.CoordinateFormat

/**
 * The coordinate entry's state: the coordinate systems offered (by raw type name), the values
 * written in each for a position, and the position entered.
 */
class CoordinatesEntryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The types offered are the keys of FORMATS, fixed for the view model's life.
     */
    private val mutableTypes = MutableLiveData<List<String>>(FORMATS.keys.toList())
    private val mutableValues = MutableLiveData<List<Pair<String, String>>?>()
    private val mutableW3wAddress = MutableLiveData<String?>()
    private val mutableLocation = MutableLiveData<ApiLocation?>()

    /** The coordinate systems offered, by raw type name ("dd", "dms", "utm", "british", "swiss"). */
    val types: LiveData<List<String>> = mutableTypes

    /** Each type with the position written in it. */
    val values: LiveData<List<Pair<String, String>>?> = mutableValues

    /** The what3words address of the position; null when none is known. */
    val w3wAddress: LiveData<String?> = mutableW3wAddress

    /** The position entered; null when an entry could not be resolved. */
    val location: LiveData<ApiLocation?> = mutableLocation

    /** Writes the position in each of the types that has a format. */
    fun setTypesWithValues(types: List<String>, position: CoordinateFormatter) {
        // Types without a format are left out and the given order is kept. Example: ["dd", "xyz"]
        // gives one pair, for "dd".
        mutableValues.value = types.mapNotNull { type -> FORMATS[type]?.let { Pair(type, position.format(it)) } }
    }

    fun updateLocation(location: ApiLocation) {
        mutableLocation.value = location
    }

    /**
     * A what3words address resolves through the what3words service, which this build has no
     * access to: the entry is reported as unresolved.
     */
    fun searchW3w(address: String) {
        // Both are cleared so that an earlier result is not shown for this address.
        mutableW3wAddress.value = null
        mutableLocation.value = null
    }

    private companion object {
        /**
         * A linked map, so the types offered keep this order.
         */
        val FORMATS = linkedMapOf(
            CoordinatesItem.Type.DD.mRawValue to CoordinateFormat.DECIMAL,
            CoordinatesItem.Type.DMS.mRawValue to CoordinateFormat.GEOGRAPHIC,
            CoordinatesItem.Type.UTM.mRawValue to CoordinateFormat.UTM,
            "british" to CoordinateFormat.BRITISH_GRID,
            "swiss" to CoordinateFormat.SWISS_GRID
        )
    }
}
