/*
 * Shows a single styled property text in an inflated layout, and every text setter ends in
 * setTextWithStyle. The convenience setters resolve a string resource or supply default colours
 * before delegating: gray divider for the text and black for units. setTextWithStyle empties the
 * text view first. It then passes the text and colours to TextViewUtils.setStyledText, choosing
 * between two call forms by the translate flag.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.R

class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Assigned in init straight after inflation, before any setter can run, so it needs neither
     * lateinit nor null handling.
     */
    private var textView: TextView

    init {
        inflate(context, R.layout.view_property, this)

        textView = findViewById(R.id.property_text_view)

        // "disable" dark mode for this text view
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // isForceDarkAllowed exists only from API 29 (Android 10), so the version check keeps
            // older devices from calling it.
            textView.isForceDarkAllowed = false
        }
    }

    @JvmOverloads
    fun setTextResource(@StringRes textResId: Int, translate: Boolean = false) {
        val text = resources.getString(textResId)
        setText(text, translate)
    }

    // region Text Styling

    fun setText(text: String, translate: Boolean) {
        val textColor = ContextCompat.getColor(context,
            R.color.oa_gray_divider
        )
        val unitColor = ContextCompat.getColor(context,
            com.zendelix.showcase.R.color.oa_black
        )
        setTextWithStyle(text, textColor, unitColor, translate)
    }

    @JvmOverloads
    fun setTextResourceWithColors(
        @StringRes textResId: Int,
        @ColorInt textColor: Int,
        @ColorInt unitColor: Int,
        translate: Boolean = false
    ) {
        val text = resources.getString(textResId)
        setTextWithStyle(text, textColor, unitColor, translate)
    }

    @JvmOverloads
    fun setTextResourceWithColor(
        @StringRes textResId: Int,
        @ColorInt unitColor: Int,
        translate: Boolean = false
    ) {
        val text = resources.getString(textResId)
        setTextWithStyle(
            text, ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black),
            translate, unitColor
        )
    }

    /** The text in [textColor] on a label of [labelColor], e.g. a state shown in white on its colour. */
    fun setTextWithColors(text: String, @ColorInt labelColor: Int, @ColorInt textColor: Int) {
        // Uses textColor for both the text and the unit colour, and always takes the non-translate
        // path.
        setTextWithStyle(text, textColor, textColor, false, labelColor)
    }

    /**
     * labelColor and textAlignment default to -1 and are forwarded unchanged. textAlignment is
     * only passed on when translate is false, because the translate branch calls setStyledText
     * without it.
     */
    @JvmOverloads
    fun setTextWithStyle(
        text: String,
        @ColorInt textColor: Int,
        @ColorInt unitColor: Int,
        translate: Boolean = false,
        @ColorInt labelColor: Int = -1,
        textAlignment: Int = -1
    ) {
        // Resets the text before styling, so every call starts from an empty view.
        clearText()
        if (translate) {
            TextViewUtils.setStyledText(
                    context,
                    textView,
                    text,
                    textColor,
                    unitColor,
                    labelColor)
        } else {
            TextViewUtils.setStyledText(
                    context,
                    textView,
                    text,
                    textColor,
                    unitColor,
                    labelColor,
                    textAlignment)
        }
    }

    private fun clearText() {
        textView.text = ""
    }

    // endregion
}
