/*
 * Shows an expandable legend entry for one avalanche level: a clickable header and a block of four
 * description texts. The header has an icon on the left and an arrow on the right. Tapping the
 * header toggles setExpanded, which shows or hides the details and swaps the arrow while keeping
 * the existing left icon. setHeaderIcon loads the left icon asynchronously and keeps the current
 * right-hand arrow when the icon arrives, so icon loading and expanding work in either order.
 * setHeaderText with disabled set collapses the entry and removes both the click handler and the
 * arrow.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.content.gallery.ImageRequests
import com.zendelix.showcase.R

class AvalancheLevelLegendView(context: Context) :
    LinearLayout(context) {

    /**
     * Every child reference is nullable and read through safe calls. If the layout lacks one of
     * these ids, that part is skipped instead of crashing.
     */
    private var regionDetails: LinearLayout? = null
    private var regionHeader: TextView? = null
    /**
     * Starts false. The header click listener flips it by passing its negation to setExpanded.
     */
    private var expanded: Boolean = false
    private var frequency: TextView? = null
    private var snowpackStability: TextView? = null
    private var consequencesForPersons: TextView? = null
    private var triggeringProbability: TextView? = null

    init {
        inflateViews(context)
    }

    fun inflateViews(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.view_avalanche_level_legend,
                this)

        regionHeader = findViewById(R.id.avalanche_region_header)
        regionDetails = findViewById(R.id.avalanche_region_details)

        snowpackStability = findViewById(R.id.avalanche_level_legend_snowpack_stability)
        triggeringProbability = findViewById(R.id.avalanche_level_legend_triggering_probability)
        consequencesForPersons = findViewById(R.id.avalanche_level_legend_consequences_for_persons)
        frequency = findViewById(R.id.avalanche_level_legend_frequency)
        regionHeader?.setOnClickListener { setExpanded(!this.expanded) }
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded

        // Index 0 of compoundDrawables is the left drawable. Passing it back unchanged keeps the
        // header icon, so only the right arrow is replaced.
        val drawable = this.regionHeader?.compoundDrawables?.getOrNull(0)

        if (expanded) {
            this.regionDetails?.visibility = View.VISIBLE
            this.regionHeader?.setCompoundDrawablesWithIntrinsicBounds(
                drawable,
                null,
                context.getDrawable(R.drawable.ic_arrowhead_up_16dp),
                null
            )
        } else {
            this.regionDetails?.visibility = View.GONE
            this.regionHeader?.setCompoundDrawablesWithIntrinsicBounds(
                drawable,
                null,
                context.getDrawable(R.drawable.ic_arrowhead_down_16dp),
                null
            )
        }
    }

    /**
     * Each argument is a string resource id resolved here through Resources.getString, which
     * throws if the id does not exist.
     */
    fun setLegendTexts(@StringRes title: Int, @StringRes snowpackStability: Int, @StringRes triggeringProbability: Int, @StringRes consequencesForPersons: Int, @StringRes frequency: Int) {
        this.regionHeader?.setText(context.getResources().getString(title))
        this.snowpackStability?.setText(context.getResources().getString(snowpackStability))
        this.triggeringProbability?.setText(context.getResources().getString(triggeringProbability))
        this.consequencesForPersons?.setText(context.getResources().getString(consequencesForPersons))
        this.frequency?.setText(context.getResources().getString(frequency))
    }

    fun setHeaderText(@StringRes title: Int, disabled: Boolean) {
        this.regionHeader?.setText(context.getResources().getString(title))
        if (disabled) {
            setExpanded(false)
            // After the listener is cleared, tapping the header no longer opens the details. A
            // later call with disabled false does not restore the listener.
            this.regionHeader?.setOnClickListener(null)
            val regionHeader = this.regionHeader
            if (regionHeader != null) {
                // Rebuilds the compound drawables with only the left icon, which drops the arrow
                // that setExpanded(false) has just set.
                regionHeader.setCompoundDrawablesWithIntrinsicBounds(regionHeader.compoundDrawables?.getOrNull(0), null, null, null)
            }
        }
    }

    fun setHeaderIcon(@DrawableRes icon: Int) {
        ImageRequests
                .loadAvalancheIcon(context, OAGlide.with(this), icon, icon,
                    null)
                .into(object : SimpleTarget<Drawable>() {
                    // Index 2 is the right drawable. Reading it here keeps the arrow set by
                    // setExpanded when the icon replaces the left slot.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        regionHeader?.setCompoundDrawablesWithIntrinsicBounds(resource,
                                null,
                                regionHeader?.compoundDrawables?.getOrNull(2),
                                null)
                    }
                })
    }
}
