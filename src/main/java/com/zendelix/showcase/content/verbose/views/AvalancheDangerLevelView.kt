/*
 * Shows an avalanche danger rating as five bars, with a day label and a title inside a wrapper
 * layout. The constructor inflates the layout and caches every child view. After that, callers
 * fill the view through setDangerLevel and setTitle. setDangerLevel picks one drawable for the
 * numeric level and paints the lowest bars with it, up to the level. It paints the remaining bars
 * with a neutral drawable, which depends on whether the entry is marked active.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.R

class AvalancheDangerLevelView(context: Context) :
    LinearLayout(context) {

    private lateinit var dayText: TextView
    private lateinit var levelFive: View
    private lateinit var levelFour: View
    private lateinit var levelThree: View
    private lateinit var levelTwo: View
    private lateinit var levelOne: View
    private lateinit var titleText: TextView
    private lateinit var wrapper: LinearLayout

    init {
        inflateViews(context)
    }

    /**
     * Runs once from init. The lateinit fields are only usable after it has run, so setDangerLevel
     * or setTitle must not be reached before inflation.
     */
    fun inflateViews(context: Context, attrs: AttributeSet? = null): Unit {
        inflate(context, R.layout.view_avalanche_danger_level, this)
        wrapper = findViewById(R.id.avalanche_danger_level_wrapper)
        titleText = findViewById(R.id.avalanche_danger_level_title)
        levelFive = findViewById(R.id.avalanche_danger_level_5)
        levelFour = findViewById(R.id.avalanche_danger_level_4)
        levelThree = findViewById(R.id.avalanche_danger_level_3)
        levelTwo = findViewById(R.id.avalanche_danger_level_2)
        levelOne = findViewById(R.id.avalanche_danger_level_1)
        dayText = findViewById(R.id.avalanche_danger_level_day)
    }

    /**
     * When active is true, the wrapper gets the highlighted rounded background and the day text
     * gets the active style. The flag also selects which neutral drawable the unfilled bars use.
     */
    fun setDangerLevel(active: Boolean, level: Int, dayString: String) {
        if (active) {
            this.wrapper.background = context.getDrawable(R.drawable.background_avalanche_danger_active_rounded)
            ViewUtils.applyActiveStyle(dayText)
        }
        dayText.text = dayString
        // every filled bar is painted with the drawable of the current level
        val levelPainter: Drawable? = when (level) {
            0 -> context.getDrawable(R.drawable.background_avalanche_danger_level_0)
            1 -> context.getDrawable(R.drawable.background_avalanche_danger_level_1)
            2 -> context.getDrawable(R.drawable.background_avalanche_danger_level_2)
            3 -> context.getDrawable(R.drawable.background_avalanche_danger_level_3)
            4 -> context.getDrawable(R.drawable.background_avalanche_danger_level_4)
            5 -> context.getDrawable(R.drawable.background_avalanche_danger_level_5)
            else -> null
        }
        // Unfilled bars share one drawable, chosen by the active flag.
        val inactivePainter: Drawable? = context.getDrawable(
            if (active) R.drawable.background_avalanche_danger_active else R.drawable.background_avalanche_danger_inactive
        )
        // Bar n is filled when level is at least n. For level 3, bars one to three get
        // levelPainter and bars four and five get inactivePainter. A level of 0 or below leaves
        // all five bars inactive. A level above 5 gives a null levelPainter, so every bar is set
        // to a null background.
        this.levelOne.background = if (level > 0) levelPainter else inactivePainter
        this.levelTwo.background = if (level > 1) levelPainter else inactivePainter
        this.levelThree.background = if (level > 2) levelPainter else inactivePainter
        this.levelFour.background = if (level > 3) levelPainter else inactivePainter
        this.levelFive.background = if (level > 4) levelPainter else inactivePainter
    }

    fun setTitle(title: String) {
        this.titleText.text = title
    }
}
