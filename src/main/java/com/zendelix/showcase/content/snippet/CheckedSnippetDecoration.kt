/*
 * Draws a half-transparent wash and a centered, tinted checkmark over each visible item whose
 * snippet id is in the given array. It draws after the RecyclerView has drawn its items. For each
 * child it looks up the snippet through SnippetAdapter.getSnippet, using the view holder's adapter
 * position. One Paint is shared by all items, and its color filter is cleared after each
 * checkmark.
 */
package com.zendelix.showcase.content.snippet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.R

class CheckedSnippetDecoration(context: Context, private val snippetIdsWithCheckmarkOverlay: Array<String>) : RecyclerView.ItemDecoration() {

    private val checkmarkBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_checked_round)
    private val highlightColor = ContextCompat.getColor(context, R.color.oa_white_half_transparent)
    private val checkmarkColor = ContextCompat.getColor(context, R.color.progress_button_color_one)
    private val paint = Paint().apply { isAntiAlias = true }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        // Only a SnippetAdapter can map a position to a snippet; with any other adapter nothing is
        // drawn.
        val adapter = parent.adapter as? SnippetAdapter ?: return

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Only attached children are visited, so off-screen items are never decorated; the
            // snippet may come back null and is then skipped.
            val snippet = adapter.getSnippet(parent.getChildViewHolder(child).adapterPosition)

            if (snippet != null && snippetIdsWithCheckmarkOverlay.contains(snippet.id)) {
                // Dim the item, then draw a tinted checkmark on top of it
                paint.color = highlightColor
                canvas.drawRect(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat(), paint)

                paint.color = checkmarkColor
                // LightingColorFilter multiplies each RGB channel of the bitmap by checkmarkColor
                // and adds nothing, so white pixels take the checkmark color.
                paint.colorFilter = LightingColorFilter(checkmarkColor, 0x00)

                // Example: a child spanning 100 to 300 with a 48 px wide bitmap gives a left edge
                // of 200 - 24 = 176.
                val centerX = (child.left + child.right) / 2f - checkmarkBitmap.width / 2f
                val centerY = (child.bottom - child.top) / 2 + child.top - checkmarkBitmap.height / 2

                canvas.drawBitmap(checkmarkBitmap, centerX, centerY.toFloat(), paint)

                // Cleared so the next item's wash rectangle is drawn without the tint.
                paint.colorFilter = null
            }
        }
    }
}
