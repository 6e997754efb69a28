package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * A user taking part in a challenge: their leaderboard position, goal and progress, and the
 * tracks counted or rejected for it (JSON via ObjectMappers).
 */
public class ChallengeParticipant implements Identifiable {

    private String id;
    private Meta meta;
    private int leaderboardPosition;
    private Goal goal;
    private Progress progress;
    private List<IdObject> addedTracks;
    private List<IdObject> invalidTracks;

    /**
     * No public constructor or builder; instances are made by deserialization.
     */
    private ChallengeParticipant() {
    }

    @Override
    public String getId() {
        return id;
    }

    /** Its author is the participating user. */
    public Meta getMeta() {
        return meta;
    }

    public int getLeaderboardPosition() {
        return leaderboardPosition;
    }

    public Goal getGoal() {
        return goal;
    }

    public Progress getProgress() {
        return progress;
    }

    /** The tracks that count for the challenge. */
    public List<IdObject> getAddedTracks() {
        // Only IdObject references are held, not the tracks' content.
        return addedTracks;
    }

    /** The tracks that were rejected. */
    public List<IdObject> getInvalidTracks() {
        return invalidTracks;
    }

    /** What the participant has to reach. */
    public static class Goal {

        /**
         * Full snippets here, while Progress holds only IdObject references for the same kind of
         * POIs.
         */
        private List<OoiSnippet> collectingPois;

        private Goal() {
        }

        /** The POIs to visit, or null when the goal is not about collecting POIs. */
        public List<OoiSnippet> getCollectingPois() {
            return collectingPois;
        }
    }

    /** How far the participant has come. */
    public static class Progress {

        /**
         * Count against the goal: 3 entries here with 5 in Goal.getCollectingPois() means 3 of 5
         * reached.
         */
        private List<IdObject> collectingPois;

        private Progress() {
        }

        /** The POIs visited so far, or null. */
        public List<IdObject> getCollectingPois() {
            return collectingPois;
        }
    }
}
