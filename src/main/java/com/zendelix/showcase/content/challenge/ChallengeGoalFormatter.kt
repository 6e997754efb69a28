/*
 * Derives a user's standing in a collecting challenge by comparing POI ids. collectedIds() turns
 * the participant's progress into a set of ids, and the completion, percentage, open and text
 * methods count how many goal POIs are in it. Other methods fill a template title with the goal
 * size and format the days left until the end date, with strings and plurals taken from the
 * Context.
 */
package com.zendelix.showcase.content.challenge

import android.content.Context
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeGoal
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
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
        // An empty goal never counts as completed.
        return goal.isNotEmpty() && goal.all { collected.contains(it.id) }
    }

    /** The progress as text, e.g. "2 / 5". */
    fun formatChallenge(challenge: Challenge): String {
        val participant = challenge.challengeParticipant
        // Prefers the participant's goal and falls back to the challenge's; with neither, the text
        // shows 0 of 0. Collected ids outside the goal are not counted.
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

    /** The participant's progress in percent of the goal's POIs, or null without a participant or a goal. */
    fun participantProgress(participant: ChallengeParticipant?): Int? {
        val goal = participant?.goal?.collectingPois ?: return null
        // An empty goal gives null instead of dividing by zero.
        if (goal.isEmpty()) return null
        val collected = collectedIds(participant.progress)
        // Integer division rounds down, so 2 of 3 gives 66.
        return goal.count { collected.contains(it.id) } * 100 / goal.size
    }

    /** A challenge that is not over and that the user has not started or has completed. */
    fun isOpen(challenge: Challenge): Boolean =
        !challenge.isFinished && (participantProgress(challenge.challengeParticipant) ?: 100) >= 100

    /** True while the user can still leave: the challenge is not over and the goal not completed. */
    fun canLeave(challenge: Challenge): Boolean = !challenge.isFinished && !isCompleted(challenge)

    /** The progress as text: the number of POIs collected so far. */
    fun format(progress: ChallengeParticipant.Progress?): String = collectedIds(progress).size.toString()

    /** "n days left" until the challenge's end, or null when it has none or it is over. */
    fun formatDurationLeft(snippet: ChallengeSnippet): String? {
        val end = snippet.endDate ?: return null
        if (snippet.isFinished) return null
        val endDay = try {
            // Only the first ten characters, the date part of an ISO string, are parsed; any other
            // form gives null.
            java.time.LocalDate.parse(end.take(10))
        } catch (e: java.time.format.DateTimeParseException) {
            return null
        }
        // Counts whole days from today's date in the device's zone; an end date of today gives 0
        // and the plural for 0.
        val days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), endDay).toInt()
        if (days < 0) return null
        return context.resources.getQuantityString(R.plurals.challenges_durationLeft_days, days, days)
    }
}
