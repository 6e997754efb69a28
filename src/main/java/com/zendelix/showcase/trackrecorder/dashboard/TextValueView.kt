/*
 * Base view that stacks a value text over a subtext label, where the label can carry a leading
 * icon. The text views are inflated and assigned in init, so subclasses can fill textView once
 * construction is done.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.showcase.R

open class TextValueView(
    context: Context,
    @StringRes subtextResId: Int,
    @DrawableRes drawableResId: Int
) : LinearLayout(context) {

    protected lateinit var textView: TextView
    protected lateinit var subtextView: TextView

    init {
        initialize(context, context.getString(subtextResId), drawableResId)
    }

    private fun initialize(
        context: Context,
        subtext: String?,
        @DrawableRes drawableResId: Int
    ) {
        // Load Layout
        inflate(context, R.layout.view_text_value, this)

        orientation = VERTICAL

        // Set up views
        textView = findViewById(R.id.text_value_text)
        subtextView = findViewById(R.id.text_value_subtext)

        subtext?.let { subtextView.text = it }

        // -1 means no icon. The relative setter puts the icon at the start side, which follows
        // layout direction.
        if (drawableResId != -1) {
            subtextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResId, 0, 0, 0)
        }
    }
}
