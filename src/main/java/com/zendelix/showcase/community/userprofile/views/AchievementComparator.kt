package com.zendelix.showcase.community.userprofile.views

import com.zendelix.sdk.objects.ooi.Achievement

/**
 * Orders a user's achievements by the time they were achieved, earliest first; one without a time
 * comes before all others. The ISO 8601 times compare as text.
 */
class AchievementComparator : Comparator<Achievement> {

    /**
     * compareValues puts a null time first; equal times give 0.
     */
    override fun compare(first: Achievement, second: Achievement): Int =
        compareValues(first.achievedAt, second.achievedAt)
}
