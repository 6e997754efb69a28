package com.zendelix.showcase.framework

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Html
import android.view.View
import android.widget.TextView

/**
 * Sets the HTML text (e.g. "<b>Short</b>"), or hides the view (GONE) when the text is null or only
 * blanks. A view with a text keeps its visibility, so a caller can show it later.
 *
 * @return whether the view has a text
 */
fun TextView.setTextOrHideIfBlank(text: CharSequence?): Boolean {
    val present = !text.isNullOrBlank()
    // A blank text is replaced by "", so a hidden view keeps no old text.
    this.text = if (present) Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_COMPACT) else ""
    // Only hides. A present text does not make the view VISIBLE, unlike setTextFromList.
    if (!present) visibility = View.GONE
    return present
}

/**
 * Shows entries joined into one HTML text (e.g. by "<br>", one a line), or hides the view when
 * there are none.
 */
fun TextView.setTextFromList(joined: String?) {
    if (joined.isNullOrBlank()) {
        text = ""
        visibility = View.GONE
    } else {
        text = Html.fromHtml(joined, Html.FROM_HTML_MODE_COMPACT)
        visibility = View.VISIBLE
    }
}

/** Corner radius of a label in dp. */
private const val LABEL_RADIUS_DP = 2f

/** Width of a label's accent stripe in dp. */
private const val LABEL_ACCENT_DP = 4f

/**
 * Styles a label (e.g. "not published" over a detail page): the text in [textColor] on a box of
 * [backgroundColor], with a stripe of [accentColor] at its start unless that is -1.
 */
fun applyLabelStyle(context: Context, label: TextView, text: String, backgroundColor: Int, textColor: Int, accentColor: Int) {
    // The dp constants times density give pixels: 2 dp at density 3 gives a 6 px radius.
    val density = context.resources.displayMetrics.density
    label.text = text
    label.setTextColor(textColor)
    val box = GradientDrawable().apply {
        setColor(backgroundColor)
        cornerRadius = LABEL_RADIUS_DP * density
    }
    // -1 is also opaque white as a colour int, so white cannot be given as an accent.
    label.background = if (accentColor == -1) {
        box
    } else {
        val stripe = GradientDrawable().apply { setColor(accentColor) }
        LayerDrawable(arrayOf<Drawable>(box, stripe)).apply {
            // Layer 1 is the stripe. It has a fixed width at the start edge, stretches over the
            // full height and is drawn over the box.
            setLayerWidth(1, (LABEL_ACCENT_DP * density).toInt())
            setLayerGravity(1, android.view.Gravity.START or android.view.Gravity.FILL_VERTICAL)
        }
    }
}
