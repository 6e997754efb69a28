package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Orders the open challenges of My Challenges by title (ignoring case; untitled ones last), then by id.
 */
class ChallengeComparator : Comparator<OoiDetailed> {

    override fun compare(first: OoiDetailed, second: OoiDetailed): Int {
        // False sorts before true, so titled challenges come first; the id breaks ties between
        // equal titles.
        return compareValuesBy(first, second, { it.title == null }, { it.title?.lowercase() }, { it.id })
    }
}
