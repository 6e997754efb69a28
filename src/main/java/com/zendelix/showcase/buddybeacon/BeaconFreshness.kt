/*
 * BeaconFreshness sorts a beacon's age in seconds into four buckets, each with a color resource.
 * fromAgeSeconds uses fixed limits, and fromAgeRelativeTo shifts the first two limits by a given
 * base age.
 */
package com.zendelix.showcase.buddybeacon

import com.zendelix.showcase.R

enum class BeaconFreshness {
    FRESH, RECENT, STALE, OLD;

    val colorResId: Int
        get() = when (this) {
            FRESH -> R.color.oa_map_position_color
            RECENT -> R.color.oa_orange
            STALE -> R.color.oa_red_delete
            OLD -> R.color.oa_gray_9f
        }

    companion object {
        @JvmStatic
        fun fromAgeSeconds(ageSeconds: Long): BeaconFreshness =
            when (ageSeconds) {
                in 0L..90L -> FRESH
                in 90L..300L -> RECENT
                in 300L..86400L -> STALE
                else -> OLD
            }

        fun fromAgeRelativeTo(ageSeconds: Long, ageRelativeToSeconds: Long): BeaconFreshness =
            when (ageSeconds) {
                in 0..ageRelativeToSeconds -> FRESH
                in ageRelativeToSeconds..ageRelativeToSeconds + 300 -> RECENT
                in ageRelativeToSeconds + 300..86400 -> STALE
                else -> OLD
            }
    }
}
