/*
 * Turns tour data (tags, difficulties, skiing techniques, a snippet's difficulty label) into label
 * items and renders each one into a PropertyView. Each item holds either a literal text or a
 * string resource id, plus a fill color resource. The companion factories decide which of these to
 * set and choose the colors. Callers then use hasContent to filter items and createView or
 * bindView to draw them. bindView derives the text color from the fill: a white or unset fill gets
 * black text, and any other fill gets white text. An unset fill is drawn with a gray divider
 * color.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.showcase.R
import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

/**
 * A class to display different kinds of tour properties within
 * [PropertyView]s.
 */
class TourPropertyItem {
    /*
    --------------------------------------------------------------------------------------------
    Vars
    --------------------------------------------------------------------------------------------
    */
    private var text: String? = null

    /**
     * Zero means no string resource; when positive it takes precedence over text in bindView.
     */
    @StringRes
    private var textResId: Int = 0

    /**
     * Fill color of the label; zero or less means unset, and bindView then falls back to
     * oa_gray_divider.
     */
    @ColorRes
    private var colorResId: Int = 0

    @ColorRes
    private var accentColorResId: Int = 0

    /*
    --------------------------------------------------------------------------------------------
    Constructors
    --------------------------------------------------------------------------------------------
    */
    constructor(property: Tag) {
        // Initialize the text directly with the property's title
        this.text = property.title

        // Reset the values that differ depending on the constructor used
        this.textResId = 0
        // Tag items always render their literal title, so the resource id stays zero and
        // hasContent depends on the title alone.
        this.colorResId = 0
    }

    /**
     * Only reached through fromTourSnippet. Labels other than EASY, MODERATE and DIFFICULT leave
     * both the resource id and the color at zero, so such an item has no content and createView
     * returns null for it.
     */
    private constructor(difficultyLabel: DifficultyLabel) {
        // Reset the values that differ depending on the constructor used
        this.text = null

        // Initialize the text, label and color with values that fit the difficulty label
        this.textResId = when (difficultyLabel) {
            DifficultyLabel.EASY -> R.string.difficulty_easy
            DifficultyLabel.MODERATE -> R.string.difficulty_medium
            DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
            else -> 0
        }
        // The color follows the same three-label split as the text, so a difficulty chip's fill
        // matches its level.
        resolveColorForLabel(difficultyLabel)
    }

    /*
    --------------------------------------------------------------------------------------------
    Properties
    --------------------------------------------------------------------------------------------
    */
    fun setColorResId(@ColorRes colorResId: Int) {
        this.colorResId = colorResId
    }

    fun setAccentColorResId(@ColorRes accentColorResId: Int) {
        this.accentColorResId = accentColorResId
    }

    /*
    --------------------------------------------------------------------------------------------
    Public
    --------------------------------------------------------------------------------------------
    */
    /**
     * Returns `true` if this property has content and can be presented as a view.
     * If this method returns `false`, creating the view returns `null`.
     */
    fun hasContent(): Boolean {
        // An empty title with no resource id counts as no content, e.g. a Tag built with title ""
        // is skipped.
        return textResId > 0 || !text.isNullOrEmpty()
    }

    /**
     * double is passed unchanged to PropertyView.setTextWithStyle.
     */
    fun createView(context: Context, double: Boolean = false): View? {
        return if (hasContent()) {
            val view = PropertyView(context)
            bindView(context, view, double)
            view
        } else null
    }

    /**
     * Returns false and leaves the view untouched when there is no content or the view is null;
     * otherwise it fills the given view and returns true, so an existing PropertyView can be
     * rebound.
     */
    fun bindView(context: Context, propertyView: PropertyView?, double: Boolean): Boolean {
        if (hasContent() && propertyView != null) {
            val text: String = if (textResId > 0) context.resources.getString(textResId) else text ?: ""
            // Example: fromDifficulty sets the fill to oa_white, which gives black text; a snippet
            // labelled EASY has the easy color as fill, which gives white text; a plain tag has
            // fill zero, which gives black text.
            val textColor = if (colorResId <= 0 || colorResId == R.color.oa_white) R.color.oa_black else R.color.oa_white

            var backgroundColor = colorResId
            if (backgroundColor <= 0) {
                backgroundColor = com.zendelix.showcase.R.color.oa_gray_divider
            }

            var accentColor = accentColorResId
            if (accentColor <= 0) {
                accentColor = backgroundColor
            }

            // The same text color is passed for both color arguments, and the resolved fill is
            // passed as the label color.
            propertyView.setTextWithStyle(
                    text,
                    ContextCompat.getColor(context, textColor),
                    ContextCompat.getColor(context, textColor),
                    double,
                    labelColor = ContextCompat.getColor(context, backgroundColor)
            )
            return true
        }
        return false
    }

    /*
    --------------------------------------------------------------------------------------------
    Helpers
    --------------------------------------------------------------------------------------------
    */
    private fun resolveColorForLabel(label: DifficultyLabel) {
        // Any other label, including UNKNOWN, yields zero, which bindView treats as unset.
        this.colorResId = when (label) {
            DifficultyLabel.EASY -> com.zendelix.showcase.R.color.oa_difficulty_easy
            DifficultyLabel.MODERATE -> com.zendelix.showcase.R.color.oa_difficulty_moderate
            DifficultyLabel.DIFFICULT -> com.zendelix.showcase.R.color.oa_difficulty_difficult
            else -> 0
        }
    }

    /*
    --------------------------------------------------------------------------------------------
    Companion
    --------------------------------------------------------------------------------------------
    */
    companion object {
        @JvmStatic
        fun fromTour(tour: Tour): List<TourPropertyItem> {
            // A tour without a difficulties list yields an empty list rather than null.
            val difficulties = tour.difficulties ?: return listOf()

            // mapNotNull drops entries of type defaultDifficultyScale, because fromDifficulty
            // returns null for them.
            return difficulties.mapNotNull { difficulty ->
                fromDifficulty(difficulty)
            }
        }

        @JvmStatic
        fun fromSkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<TourPropertyItem> {
            // Produces one item per technique in the set's iteration order, and each title is
            // resolved immediately from the context's resources.
            return skiingTechniques.map { item ->
                val resId = when (item) {
                    SkiingTechnique.CLASSIC -> R.string.classic
                    SkiingTechnique.SKATING -> R.string.skating
                    else -> com.zendelix.showcase.R.string.unknown
                }
                // Going through fromTitle makes these plain tag items with a gray fill and black
                // text.
                fromTitle(context.getString(resId))
            }
        }

        /**
         * Creates a [TourPropertyItem] from a [Difficulty].
         *
         * **Note:** The [Difficulty]'s type "defaultDifficultyScale" will be
         * ignored.
         */
        @JvmStatic
        fun fromDifficulty(difficulty: Difficulty): TourPropertyItem? {
            return if (difficulty.type != "defaultDifficultyScale") {
                // The difficulty's value becomes the title; the white fill combined with the color
                // rule in bindView gives black text on white.
                fromTitle(difficulty.value).apply {
                    // Default: using white fill
                    setColorResId(R.color.oa_white)
                    setAccentColorResId(R.color.oa_black)
                }
            } else {
                null
            }
        }

        @JvmStatic
        fun fromTags(properties: List<Tag>): List<TourPropertyItem> {
            // Keeps the input order, one item per tag.
            return properties.map { TourPropertyItem(it) }
        }

        /**
         * Creates a [TourPropertyItem] from a simple object title.
         */
        @JvmStatic
        fun fromTitle(title: String): TourPropertyItem {
            // Wraps the title in a minimal Tag so the public Tag constructor can be reused.
            return TourPropertyItem(Tag
                    .builder()
                    .title(title)
                    .build() as Tag)
        }

        @JvmStatic
        fun fromTourSnippet(tour: TourSnippet): TourPropertyItem {
            // A missing ratingInfo is treated as UNKNOWN, which produces an item with no content.
            val difficultyLabel: DifficultyLabel = if (tour.ratingInfo != null) tour.ratingInfo.difficultyLabel else DifficultyLabel.UNKNOWN
            return TourPropertyItem(difficultyLabel)
        }
    }
}
