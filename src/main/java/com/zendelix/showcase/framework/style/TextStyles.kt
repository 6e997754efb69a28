package com.zendelix.showcase.framework.style

import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.zendelix.showcase.R

/**
 * Text styles applied in code to views that detail pages create.
 */
object TextStyles {

    /** The heading of a section of a detail page. */
    @JvmStatic
    fun applyHeaderStyle(textView: TextView) {
        // This is the same appearance as ViewUtils.applyTitleStyle, so headings match whichever
        // helper sets them.
        TextViewCompat.setTextAppearance(textView, R.style.FrameworkText_Title)
    }
}
