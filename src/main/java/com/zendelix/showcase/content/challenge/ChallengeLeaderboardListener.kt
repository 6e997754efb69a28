package com.zendelix.showcase.content.challenge

import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

/**
 * Receives the taps on a participant of a challenge's leaderboard.
 */
interface ChallengeLeaderboardListener {

    /**
     * The tapped leaderboard may be null; the participant and its author are never null.
     */
    fun onParticipantClick(leaderboard: ChallengeLeaderboardFragment?, item: ChallengeParticipant, author: Author)
}
