package com.zendelix.sdk.objects.ooi;

/**
 * The difficulty class of a tour or a ski slope.
 */
public enum DifficultyLabel {
    /**
     * Runs from easiest to hardest; UNKNOWN comes last and is not a grade.
     */
    EASY,
    MODERATE,
    DIFFICULT,
    UNKNOWN
}
