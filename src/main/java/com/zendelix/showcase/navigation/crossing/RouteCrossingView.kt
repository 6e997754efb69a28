/*
 * Shows the next navigation step as one icon above two text lines, redrawn from a RouteCourse each
 * time update is called. After inflation it shows a location-search placeholder. From then on it
 * is in one of three states: heading the wrong way, following the route toward a crossing, or off
 * the route. Each state sets the icon, the texts and one shared tint from CrossingColor. The two
 * text setters hide a line whose text is blank, which lets the layout collapse to a single line.
 */
package com.zendelix.showcase.navigation.crossing

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.R

class RouteCrossingView : LinearLayout, OoiViewTarget {

    private lateinit var imageCrossing: ImageView
    private lateinit var upperTextView: TextView
    private lateinit var lowerTextView: TextView

    constructor(context: Context) : super(context) {
        initView(context)
    }

    /**
     * Called from the constructor. It must run before update because it assigns the lateinit view
     * fields.
     */
    fun initView(context: Context) {
        View.inflate(context, R.layout.view_route_course_crossing, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER

        imageCrossing = findViewById(R.id.image_crossing)
        upperTextView = findViewById(R.id.route_course_crossing_view_upper_text)
        lowerTextView = findViewById(R.id.route_course_crossing_view_lower_text)

        imageCrossing.setImageResource(R.drawable.ic_location_searching_24dp)
        upperTextView.text = ""
        upperTextView.visibility = GONE
        lowerTextView.setText(com.zendelix.showcase.R.string.nav_dashboard_searchlocation)
    }


    /**
     * The wrong-direction check applies only while on the route; being off route takes priority
     * and always uses the danger color.
     */
    override fun update(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, routeCourse: RouteCourse) {
        val onRoute = routeCourse.onRoute
        if (onRoute) {
            if (routeCourse.wrongDirection) {
                imageCrossing.setImageResource(com.zendelix.showcase.R.drawable.ic_sign_attention)
                setUpperText(null)
                lowerTextView.text = NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.WRONG_DIRECTION)
                setColor(CrossingColor.WARNING)
            } else {
                val nextCrossing = routeCourse.nextCrossing(OutputChannel.UI)
                val announcement = nextCrossing?.crossing?.announcement
                val sign = announcement?.sign
                imageCrossing.setImageResource(NavigationUtils.drawableForSign(sign))
                // A negative scaleX mirrors the sign icon horizontally, so one drawable can serve
                // both turn directions.
                imageCrossing.scaleX = if (NavigationUtils.shouldFlipSign(sign)) -1f else 1f
                val distanceToCrossing = nextCrossing?.distance ?: routeCourse.remainingDistance
                val dist = distanceToCrossing.toDouble()
                // Close to the crossing, show "now" instead of a distance
                val text = if (dist > 5) NavigationUtils.formatDistance(formatter, dist) else resources.getString(R.string.nav_now)
                // If the sign has text, it goes on the lower line and the distance goes above it.
                // Otherwise the upper line is hidden and the distance moves to the lower line, so
                // a text line is not left empty.
                if (setLowerText(sign?.text)) {
                    setUpperText(text)
                } else {
                    setUpperText(null)
                    setLowerText(text)
                }

                setColor(CrossingColor.BLACK)
            }
        } else {
            imageCrossing.setImageResource(com.zendelix.showcase.R.drawable.ic_sign_attention)
            val distance = routeCourse.locationMatch.distanceToRoute
            // At 2.5 or less the position counts as practically at the route, so the distance is
            // dropped and only the not-on-route message remains.
            if (distance > 2.5) {
                setUpperText(NavigationUtils.formatDistance(formatter, distance))
                lowerTextView.setText(R.string.nav_dashboard_toroute)
            } else {
                setUpperText(null)
                lowerTextView.setText(R.string.nav_dashboard_notonroute)
            }
            setColor(CrossingColor.DANGER)
        }
    }

    /**
     * Returns whether the line is now visible, which lets callers choose a fallback layout.
     */
    private fun setUpperText(text: String?): Boolean {
        if (text.isNullOrBlank()) {
            upperTextView.text = ""
            upperTextView.visibility = GONE
            return false
        } else {
            upperTextView.text = text
            upperTextView.visibility = VISIBLE
            return true
        }
    }

    private fun setLowerText(text: String?): Boolean {
        if (text.isNullOrBlank()) {
            lowerTextView.text = ""
            lowerTextView.visibility = GONE
            return false
        } else {
            lowerTextView.text = text
            lowerTextView.visibility = VISIBLE
            return true
        }
    }

    /**
     * SRC_ATOP tints only the icon's opaque pixels, so the sign keeps its shape while taking the
     * same color as both text lines.
     */
    private fun setColor(color: CrossingColor) {
        val colorInt = ContextCompat.getColor(context, color.textColor)
        upperTextView.setTextColor(colorInt)
        lowerTextView.setTextColor(colorInt)
        imageCrossing.setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP)
    }

    enum class CrossingColor(@field:ColorRes val textColor: Int) {
        BLACK(com.zendelix.showcase.R.color.oa_black),
        WHITE(com.zendelix.showcase.R.color.oa_white),
        WARNING(R.color.oa_navigation_warning),
        DANGER(R.color.oa_navigation_danger)
    }
}
