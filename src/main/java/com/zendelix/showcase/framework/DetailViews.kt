package com.zendelix.showcase.framework

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.HtmlUtils
import com.zendelix.showcase.R
import com.zendelix.showcase.framework.style.TextStyles

/**
 * Sections that detail sub-pages add to their content in code: a heading with its text, and a
 * separator line between sections.
 */
object DetailViews {

    /** Adds the heading [titleResId] and below it [text], read as HTML when [html] is set. */
    @JvmStatic
    fun addTextSection(context: Context, container: ViewGroup, @StringRes titleResId: Int, text: String, html: Boolean) {
        // One margin sets every gap: the heading has no bottom padding and the text half a margin
        // on top, so the two read as one section.
        val margin = context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        container.addView(TextView(context).apply {
            TextStyles.applyHeaderStyle(this)
            setText(titleResId)
            setPadding(margin, margin, margin, 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        container.addView(TextView(context).apply {
            // HTML text goes through HtmlUtils; plain text is shown as given.
            setText(if (html) HtmlUtils.fromHtml(text) else text)
            setPadding(margin, margin / 2, margin, margin)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Adds a one-pixel line across the container. */
    @JvmStatic
    fun addSeparator(context: Context, container: ViewGroup) {
        // A height of 1 is in pixels, not dp, so the line is one pixel thick on every density.
        container.addView(View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_divider))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
    }
}
