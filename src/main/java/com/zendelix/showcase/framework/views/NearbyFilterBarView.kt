/*
 * Shows a horizontally scrolling row of round icon buttons, one per map content option, that
 * toggle nearby filters. setMapContentOptions rebuilds the row from scratch, reads each option's
 * selection from the nearbyFilters of OfflineManager2 and styles the button through
 * applyFilterState. A tap toggles the option in that same store and restyles only the tapped
 * button from the returned state.
 */
package com.zendelix.showcase.framework.views

import android.app.Application
import android.animation.LayoutTransition
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.showcase.dialogs.download.OfflineManager2
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.R

class NearbyFilterBarView(context: Context, attrs: AttributeSet) : HorizontalScrollView(context, attrs) {

    /**
     * The scroll view's single child; every button and divider goes into it.
     */
    private lateinit var linearLayoutContainer: LinearLayout

    init {
        initLayout(context, attrs)
    }

    private fun initLayout(context: Context, attrs: AttributeSet) {
        linearLayoutContainer = LinearLayout(context).also {
            // Animates buttons and dividers as they are added or removed.
            it.layoutTransition = LayoutTransition()
            it.orientation = LinearLayout.HORIZONTAL
        }

        // WRAP_CONTENT width lets the row grow wider than the screen so the scroll view can scroll
        // it.
        addView(linearLayoutContainer, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    }

    fun setMapContentOptions(mapContentOptions: List<MapContentOption>) {
        // Clears the old row, so a new list replaces rather than appends; an empty list leaves an
        // empty bar.
        linearLayoutContainer.removeAllViews()

        mapContentOptions.forEach { mapContentOption ->
            if (linearLayoutContainer.childCount > 0) {
                val divider = View(context)
                divider.layoutParams = ViewGroup.LayoutParams(DisplayUtils.dpToPx(divider.context, 1F), MATCH_PARENT)
                divider.setBackgroundColor(ContextCompat.getColor(divider.context, R.color.oa_gray_27))
                linearLayoutContainer.addView(divider)
            }

            val imageView = ImageView(context)

            // The star stays shown until Glide replaces it, and for good if the option has no
            // category icon URL.
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_full_40dp))

            mapContentOption.category?.icon?.url?.let {
                // Glide shows the default badge while loading and on failure, crops the icon to a
                // circle and loads it at low priority.
                OAGlide.with(context).load(it).placeholder(R.drawable.ic_badge_default).error(R.drawable.ic_badge_default).circleCrop().priority(Priority.LOW).into(imageView)
            }

            imageView.layoutParams = LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.nearby_filter_button_size), resources.getDimensionPixelSize(R.dimen.nearby_filter_button_size))

            // The initial look comes from the stored selection, so rebuilding the bar keeps each
            // option's state.
            val isActive = OfflineManager2.getInstance((context.applicationContext as Application)).nearbyFilters().isSelected(mapContentOption)

            applyFilterState(imageView, isActive)

            imageView.setOnClickListener {
                // Toggles the option and returns its new state
                val isActive = OfflineManager2.getInstance((context.applicationContext as Application)).nearbyFilters().toggle(mapContentOption)

                applyFilterState(it as? ImageView, isActive)
            }

            linearLayoutContainer.addView(imageView)
        }
    }

    /**
     * Active buttons get a white icon tint on a gray background chosen by dark mode; inactive ones
     * get a black tint on white. SRC_ATOP tints only the icon's opaque pixels.
     */
    private fun applyFilterState(imageView: ImageView?, isActive: Boolean) {
        if (imageView == null) return

        if (isActive) {
            imageView.clearColorFilter()
            imageView.setColorFilter(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white), PorterDuff.Mode.SRC_ATOP)

            if (LayoutHelper.isDarkMode(context)) {
                imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_9f))
            } else {
                imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_27))
            }

        } else {
            imageView.clearColorFilter()
            imageView.setColorFilter(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black), PorterDuff.Mode.SRC_ATOP)
            imageView.setBackgroundColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
        }
    }
}
