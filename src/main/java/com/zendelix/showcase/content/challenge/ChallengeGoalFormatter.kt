package com.zendelix.showcase.content.challenge

import android.content.Context
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeGoal
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.R

/**
 * The user's progress in a collecting challenge: the goal's POIs and those collected so far; and a
 * challenge's template title filled with its goal.
 */
class ChallengeGoalFormatter(private val context: Context) {

    /** The ids of the POIs collected so far. */
    fun collectedIds(progress: ChallengeParticipant.Progress?): Set<String> =
        progress?.collectingPois?.mapNotNull { it.id }?.toSet() ?: emptySet()

    /** True once every POI of the user's goal is collected. */
    fun isCompleted(challenge: Challenge): Boolean {
        val participant = challenge.challengeParticipant ?: return false
        val goal = participant.goal?.collectingPois ?: return false
        val collected = collectedIds(participant.progress)
        return goal.isNotEmpty() && goal.all { collected.contains(it.id) }
    }

    /** The progress as text, e.g. "2 / 5". */
    fun formatChallenge(challenge: Challenge): String {
        val participant = challenge.challengeParticipant
        val goal = participant?.goal?.collectingPois ?: challenge.goal?.collectingPois ?: emptyList()
        val collected = collectedIds(participant?.progress)
        return context.getString(R.string.challenge_progress, goal.count { collected.contains(it.id) }, goal.size)
    }

    /**
     * "{count}" in the template title becomes the number of points of interest to collect, e.g.
     * "Visit {count} summits" with three points gives "Visit 3 summits". A goal without points to
     * collect leaves the template as it is.
     */
    fun format(templateTitle: String, goal: ChallengeGoal?): String {
        val pois = goal?.collectingPois ?: return templateTitle
        return templateTitle.replace("{count}", pois.size.toString())
    }
}
