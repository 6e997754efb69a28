/*
 * Draws a caption header above each visible RecyclerView item whose adapter position is a key in
 * headers, and reserves that much space above the item. A single inflated header view is shared by
 * both callbacks. For each matching position, it receives the caption, is measured unconstrained,
 * laid out to the item's width, and in onDraw is painted at a translated canvas position.
 * getItemOffsets repeats the same measurement, so the reserved gap matches the drawn height. Only
 * onDraw checks that the layout manager is a vertical LinearLayoutManager.
 */
package com.zendelix.showcase.framework.header

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.R

/**
 * Zeichnet über den RecyclerView-Items, deren Adapter-Position in [headers] enthalten ist,
 * einen Header mit der zugehörigen Beschriftung (nur vertikale LinearLayoutManager).
 */
class StickyHeaderDecoration(
    private val context: Context,
    private val headers: Map<Int, String>
) : RecyclerView.ItemDecoration() {

    /**
     * Reused for every header and never attached to a window, so it must be measured and laid out
     * by hand before each draw.
     */
    private val headerView: View
    private val captionView: TextView

    init {
        // Inflating with a null root means the layout's own root layout parameters are not
        // applied.
        headerView = LayoutInflater.from(context).inflate(R.layout.view_header, null, false)
        captionView = headerView.findViewById<View>(R.id.header_caption) as TextView
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        // The background is only ever set here and never reset, so after dark mode is seen once it
        // stays transparent.
        if (LayoutHelper.isDarkMode(context)) {
            headerView.setBackgroundColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_transparent))
        }

        // A missing or non-linear layout manager gives null, which fails the VERTICAL check below.
        val orientation = (parent.layoutManager as? LinearLayoutManager)?.orientation

        if (orientation != LinearLayoutManager.VERTICAL) {
            Logger2.log(StickyHeaderDecoration::class.java.name, "Horizontal recyclerView not supported atm")
            return
        }

        ViewUtils.children(parent).forEach { child ->
            val itemPosition = parent.getChildAdapterPosition(child)

            if (headers.containsKey(itemPosition)) {
                // The caption is set before measuring because the measured height depends on the
                // text.
                captionView.text = headers[itemPosition]
                // Unspecified specs let the header take its natural size, and the width is then
                // forced to the item's width in layout().
                val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                headerView.measure(widthSpec, heightSpec)
                headerView.layout(0, 0, child.measuredWidth, headerView.measuredHeight)

                // Save and restore keep the translation from affecting the next header or later
                // drawing.
                canvas.save()
                val left = child.left
                // The header sits in the gap reserved by getItemOffsets, so a child at top 200
                // with a 48 px header is drawn from 152.
                val top = child.top - headerView.measuredHeight
                canvas.translate(left.toFloat(), top.toFloat())
                headerView.draw(canvas)
                canvas.restore()
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemPosition = parent.getChildAdapterPosition(view)

        if (headers.containsKey(itemPosition)) {
            captionView.text = headers[itemPosition]
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            headerView.measure(widthSpec, heightSpec)
            headerView.layout(0, 0, view.measuredWidth, headerView.measuredHeight)

            // Pushes the item down by exactly the header's measured height so the drawn header
            // does not overlap the item above.
            outRect.top = headerView.measuredHeight
        }
    }
}
