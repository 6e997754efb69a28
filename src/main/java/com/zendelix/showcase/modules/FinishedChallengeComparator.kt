package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Orders the finished challenges of My Challenges with the most recently changed first, then as
 * [ChallengeComparator] does.
 */
class FinishedChallengeComparator : Comparator<OoiDetailed> {

    private val byTitle = ChallengeComparator()

    override fun compare(first: OoiDetailed, second: OoiDetailed): Int {
        // ISO-8601 timestamps compare as text; a challenge without one goes last.
        val changed = compareValues(
            second.meta?.timestamp?.lastModifiedAt,
            first.meta?.timestamp?.lastModifiedAt
        )
        // Equal times, or both missing, fall back to title, then id.
        return if (changed != 0) changed else byTitle.compare(first, second)
    }
}
