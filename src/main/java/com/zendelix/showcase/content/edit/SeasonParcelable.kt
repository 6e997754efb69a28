/*
 * Wraps a Season, or none, so it can go into a bundle. writeToParcel writes it as JSON with the
 * SDK's shared mapper, and CREATOR reads it back with the same mapper.
 */
package com.zendelix.showcase.content.edit

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Season

/**
 * Carries a {@link Season} (or none) in a bundle, written as its JSON.
 */
class SeasonParcelable(private val season: Season?) : Parcelable {

    fun value(): Season? = season

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null season is written as a null string, which createFromParcel reads back as a null
        // season.
        dest.writeString(season?.let { ObjectMappers.getSharedMapper().writeValueAsString(it) })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SeasonParcelable> = object : Parcelable.Creator<SeasonParcelable> {
            override fun createFromParcel(source: Parcel): SeasonParcelable =
                SeasonParcelable(source.readString()?.let { ObjectMappers.getSharedMapper().readValue(it, Season::class.java) })

            override fun newArray(size: Int): Array<SeasonParcelable?> = arrayOfNulls(size)
        }
    }
}
