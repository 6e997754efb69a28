package com.zendelix.showcase.content.challenge;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.snippet.ChallengeGoal;

/**
 * Fills a challenge's template title with its goal: "{count}" becomes the number of points of
 * interest to collect, e.g. "Visit {count} summits" with three points gives "Visit 3 summits".
 */
public class ChallengeGoalFormatter {

    private final Context context;

    public ChallengeGoalFormatter(@NonNull Context context) {
        this.context = context;
    }

    /**
     * A goal without points to collect leaves the template as it is.
     */
    @NonNull
    public String format(@NonNull String templateTitle, @Nullable ChallengeGoal goal) {
        if (goal == null || goal.getCollectingPois() == null) {
            return templateTitle;
        }
        return templateTitle.replace("{count}", String.valueOf(goal.getCollectingPois().size()));
    }
}
