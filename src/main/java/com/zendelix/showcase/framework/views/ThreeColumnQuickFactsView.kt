/*
 * A composite row view that inflates a layout with three column slots and their dividers, and lets
 * callers fill each slot with a small prebuilt sub-view. Each setColumn* builder inflates a
 * detached sub-layout, fills it, optionally attaches a click listener, and hands it to
 * setColumnContent. setColumnContent replaces the slot's child and records a ColumnType, which
 * getColumnType and getColumnCount later read back. showFirstColumnWide and hideThirdColumn first
 * call resetColumns, then change weights or visibility, so only one of these layouts is in effect
 * at a time. Both constructors run inflateViews, which sets every lateinit view field that the
 * other methods use.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.framework.Logger2
import com.zendelix.showcase.framework.geo.ViewUtils
import com.zendelix.showcase.R

/**
 * Displays up to three columns, each showing a loading text, a count and some text, a text, two lines of text, a button or a rating.
 * Columns can be joined or hidden and the dividers can be hidden.
 */
class ThreeColumnQuickFactsView : LinearLayout {

    private lateinit var contentContainer: ConstraintLayout

    /**
     * Each column has an outer frame and an inner content frame: layout methods change only the
     * outer frame's visibility and weight, while setColumnContent swaps only the inner frame's
     * child, so content survives being hidden and shown again.
     */
    private lateinit var firstColumn: FrameLayout
    private lateinit var secondColumn: FrameLayout
    private lateinit var thirdColumn: FrameLayout
    private lateinit var firstColumnContent: FrameLayout
    private lateinit var secondColumnContent: FrameLayout
    private lateinit var thirdColumnContent: FrameLayout

    private lateinit var firstColumnDivider: View
    private lateinit var secondColumnDivider: View
    private lateinit var topDivider: View
    private lateinit var bottomDivider: View

    /**
     * Tracks the kind of content in each slot; it stays EMPTY until setColumnContent runs for that
     * column, and resetColumns does not clear it.
     */
    private var firstType: ColumnType = ColumnType.EMPTY
    private var secondType: ColumnType = ColumnType.EMPTY
    private var thirdType: ColumnType = ColumnType.EMPTY

    enum class ColumnPosition {
        FIRST,
        SECOND,
        THIRD
    }

    /**
     * The type is a label chosen by the caller of setColumnContent and is never checked against
     * the view itself, so getColumnCount trusts it to mean the count layout is present.
     */
    enum class ColumnType {
        LOADING_STATE,
        COUNT_AND_TEXT,
        TEXT,
        DOUBLE_LINE_TEXT,
        BUTTON,
        RATING,
        EMPTY
    }

    /**
     * lateinit fields are assigned in inflateViews here, so they are ready before any public
     * method can be called on the instance.
     */
    constructor(context: Context) : super(context) {
        inflateViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateViews(context, attrs)
    }

    private fun inflateViews(context: Context, attrs: AttributeSet?) {
        // Passing this as the root attaches the inflated layout's children directly to this
        // LinearLayout.
        inflate(context, R.layout.view_three_column_quick_facts, this)
        contentContainer = findViewById(R.id.content_container)

        firstColumn = findViewById(R.id.three_column_quick_facts_first)
        secondColumn = findViewById(R.id.three_column_quick_facts_second)
        thirdColumn = findViewById(R.id.three_column_quick_facts_third)

        firstColumnContent = findViewById(R.id.three_column_quick_facts_first_content)
        secondColumnContent = findViewById(R.id.three_column_quick_facts_second_content)
        thirdColumnContent = findViewById(R.id.three_column_quick_facts_third_content)

        firstColumnDivider = findViewById(R.id.three_column_quick_facts_first_divider)
        secondColumnDivider = findViewById(R.id.three_column_quick_facts_second_divider)

        topDivider = findViewById(R.id.three_column_quick_facts_divider_top)
        bottomDivider = findViewById(R.id.three_column_quick_facts_divider_bottom)
    }

    /**
     * Sets an arbitrary view with the given type as content of the column
     */
    fun setColumnContent(column: ColumnPosition, view: View, type: ColumnType) {
        // Every branch follows the same steps: warn if the outer frame is GONE, clear the slot so
        // it holds a single view, add the new view, then record its type.
        when (column) {
            ColumnPosition.FIRST -> {
                // The outer frame is GONE after showFirstColumnWide or hideThirdColumn; the
                // content is still stored and appears once resetColumns makes the frame visible
                // again.
                if (firstColumn.visibility == View.GONE) {
                    Logger2.warn(javaClass.name, "The first column was joined before - the inflated view won't be visible therefore.")
                }
                firstColumnContent.removeAllViews()
                firstColumnContent.addView(view)
                firstType = type
            }
            ColumnPosition.SECOND -> {
                if (secondColumn.visibility == View.GONE) {
                    Logger2.warn(javaClass.name, "The second column was joined before - the inflated view won't be visible therefore.")
                }
                secondColumnContent.removeAllViews()
                secondColumnContent.addView(view)
                secondType = type
            }
            ColumnPosition.THIRD -> {
                if (thirdColumn.visibility == View.GONE) {
                    Logger2.warn(javaClass.name, "The third column was joined before - the inflated view won't be visible therefore.")
                }
                thirdColumnContent.removeAllViews()
                thirdColumnContent.addView(view)
                thirdType = type
            }
        }
    }

    /**
     * Returns EMPTY for a column that was never filled.
     */
    fun getColumnType(column: ColumnPosition) = when (column) {
        ColumnPosition.FIRST -> firstType
        ColumnPosition.SECOND -> secondType
        ColumnPosition.THIRD -> thirdType
    }

    /**
     * Returns the count of the column or -1 if it's no column of type COUNT_AND_TEXT with correct format
     */
    fun getColumnCount(column: ColumnPosition): Int {
        // Checking the recorded type first keeps the count lookup away from slots whose layout has
        // no count view.
        if (getColumnType(column) != ColumnType.COUNT_AND_TEXT) {
            return -1
        }
        val container = when (column) {
            ColumnPosition.FIRST -> firstColumnContent
            ColumnPosition.SECOND -> secondColumnContent
            ColumnPosition.THIRD -> thirdColumnContent
        }
        // Parses the displayed count text: "42" gives 42, while "1,234", "3k" or an empty string
        // make toIntOrNull return null, so the result is -1.
        return container.findViewById<TextView>(R.id.three_column_count_text_count).text.toString().toIntOrNull() ?: -1
    }

    /**
     * Displays a loading message
     */
    fun setColumnLoading(column: ColumnPosition, text: String, listener: OnClickListener?) {
        // with makes the freshly inflated root the receiver, so the listener and
        // ViewUtils.makeClickable apply to the whole column content and are skipped when listener
        // is null.
        with(createLoadingView(text)) {
            listener?.let {
                setOnClickListener(it)
                ViewUtils.makeClickable(this)
            }
            setColumnContent(column, this, ColumnType.LOADING_STATE)
        }
    }

    /**
     * Displays a count and a text
     */
    fun setColumnCountText(column: ColumnPosition, count: String, text: String, large: Boolean = false, listener: OnClickListener? = null) {
        // large only raises the count line to 16sp; the text line keeps the layout's size.
        with(createCountTextView(count, text, large)) {
            listener?.let {
                setOnClickListener(it)
                ViewUtils.makeClickable(this)
            }
            setColumnContent(column, this, ColumnType.COUNT_AND_TEXT)
        }
    }

    /**
     * Displays a text with optional icon
     */
    fun setColumnText(column: ColumnPosition, text: String, contentDescription: String? = null, large: Boolean = false,
                      @DrawableRes icon: Int? = null, listener: OnClickListener? = null) {
        // The optional icon, description and size are applied inside createTextView before the
        // view is placed in the column.
        with(createTextView(text, contentDescription, large, icon)) {
            listener?.let {
                setOnClickListener(it)
                ViewUtils.makeClickable(this)
            }
            setColumnContent(column, this, ColumnType.TEXT)
        }
    }

    /**
     * Displays a view with two lines of text and optional icons
     */
    fun setColumnDoubleLineIcons(column: ColumnPosition, @DrawableRes topIcon: Int?, topText: String, topContentDescription: String?, topIsLink: Boolean,
                                 @DrawableRes bottomIcon: Int?, bottomText: String, bottomContentDescription: String?, bottomIsLink: Boolean = false,
                                 smallBottom: Boolean = false, @GravityInt gravity: Int = Gravity.START, listener: OnClickListener? = null) {
        // The link flags act on the single lines inside createDoubleLineView, while listener is
        // attached here to the whole inflated root.
        with(createDoubleLineView(gravity, topIcon, topText, topContentDescription, topIsLink, bottomIcon, bottomText, bottomContentDescription, bottomIsLink, smallBottom)) {
            listener?.let {
                setOnClickListener(it)
                ViewUtils.makeClickable(this)
            }
            setColumnContent(column, this, ColumnType.DOUBLE_LINE_TEXT)
        }
    }

    /**
     * Displays a view with two lines of text
     */
    fun setColumnDoubleLine(column: ColumnPosition, topText: String, topContentDescription: String?, topIsLink: Boolean,
                            bottomText: String, bottomContentDescription: String?, bottomIsLink: Boolean,
                            smallBottom: Boolean = false, @GravityInt gravity: Int = Gravity.START, listener: OnClickListener? = null) {
        // Delegates with both icons set to null; unlike setColumnDoubleLineIcons, bottomIsLink has
        // no default here.
        setColumnDoubleLineIcons(column, null, topText, topContentDescription, topIsLink, null, bottomText, bottomContentDescription, bottomIsLink, smallBottom, gravity, listener)
    }

    /**
     * Displays a button
     */
    fun setColumnButton(column: ColumnPosition, buttonText: String, listener: OnClickListener?) {
        // The listener goes onto the inner StandardButton inside createButtonView, not onto the
        // root, so no root-level makeClickable call is made.
        setColumnContent(column, createButtonView(buttonText, listener), ColumnType.BUTTON)
    }

    /**
     * Displays a star rating and the number of ratings
     */
    fun setColumnRating(column: ColumnPosition, ratingAverage: Double, ratingCount: Int, listener: OnClickListener?) {
        with(createRatingView(ratingAverage, ratingCount)) {
            listener?.let {
                setOnClickListener(it)
                ViewUtils.makeClickable(this)
            }
            setColumnContent(column, this, ColumnType.RATING)
        }
    }

    /**
     * Shows or hides the top divider above all three columns
     */
    fun setTopDividerVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden divider takes no space.
        topDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Bottom divider below all three columns
     */
    fun setBottomDividerVisible(isVisible: Boolean) {
        bottomDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Toggles all four dividers together; resetColumns later sets the two column dividers back to
     * VISIBLE, but it leaves the top and bottom dividers as they are.
     */
    fun setDividersVisible(isVisible: Boolean) {
        setTopDividerVisible(isVisible)
        setBottomDividerVisible(isVisible)
        firstColumnDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
        secondColumnDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Inflating with a null root yields a detached view that setColumnContent attaches later; the
     * safe-call lookup simply skips a missing id.
     */
    private fun createLoadingView(text: String) = inflate(context, R.layout.view_three_column_loading_text, null).apply {
        findViewById<TextView>(R.id.three_column_count_text_text)?.let {
            it.text = text
        }
    }

    /**
     * Without large, the count keeps the size defined in the layout.
     */
    private fun createCountTextView(count: String, text: String, large: Boolean) = inflate(context, R.layout.view_three_column_count_text, null).apply {
        findViewById<TextView>(R.id.three_column_count_text_count)?.let {
            it.text = count
            if (large) {
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            }
        }
        findViewById<TextView>(R.id.three_column_count_text_text)?.let {
            it.text = text
        }
    }

    /**
     * A null contentDescription leaves the layout's value in place; large sets 19sp and then
     * applies the title style; the icon goes on the start side with its intrinsic size, so it
     * follows layout direction.
     */
    private fun createTextView(text: String, contentDescription: String?, large: Boolean, @DrawableRes icon: Int?) = inflate(context, R.layout.view_three_column_text, null).apply {
        findViewById<TextView>(R.id.three_column_text_view_text)?.let {
            it.text = text
            if (contentDescription != null) {
                it.contentDescription = contentDescription
            }
            if (large) {
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19F)
                ViewUtils.applyTitleStyle(it)
            }
            icon?.let { iconRes ->
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(it.context, iconRes), null, null, null)
            }
        }
    }

    /**
     * The listener is forwarded as given, including null.
     */
    private fun createButtonView(text: String, listener: OnClickListener?) = inflate(context, R.layout.view_three_column_button, null).apply {
        findViewById<StandardButton>(R.id.three_column_button_view_button)?.let {
            it.text = text
            it.setOnClickListener(listener)
        }
    }

    /**
     * The inflated root is cast to LinearLayout so its gravity can be set; a layout with a
     * different root type would make the cast throw.
     */
    private fun createDoubleLineView(@GravityInt gravity: Int, @DrawableRes topIcon: Int?, topText: String, topContentDescription: String?, topIsLink: Boolean,
                                     @DrawableRes bottomIcon: Int?, bottomText: String, bottomContentDescription: String?, bottomIsLink: Boolean,
                                     smallBottom: Boolean): View = (inflate(context, R.layout.view_three_column_double_line_text, null) as LinearLayout).apply {
        // this.gravity refers to the LinearLayout property, since the bare name is the parameter.
        this.gravity = gravity
        findViewById<TextView>(R.id.three_column_double_line_text_first)?.let {
            it.text = topText
            if (topContentDescription != null) {
                it.contentDescription = topContentDescription
            }
            topIcon?.let { iconRes ->
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(it.context, iconRes), null, null, null)
            }
            if (topIsLink) {
                ViewUtils.makeClickable(it)
            }
        }
        findViewById<TextView>(R.id.three_column_double_line_text_second)?.let {
            it.text = bottomText
            if (bottomContentDescription != null) {
                it.contentDescription = bottomContentDescription
            }
            bottomIcon?.let { iconRes ->
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(it.context, iconRes), null, null, null)
            }
            if (bottomIsLink) {
                ViewUtils.makeClickable(it)
            }
            if (smallBottom) {
                // Only the bottom line can be shrunk, to 12sp; the top line keeps the layout size.
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
            }
        }
    }

    /**
     * The stars come from ratingAverage, and the count line shows only the number, so 37 ratings
     * display as "37".
     */
    private fun createRatingView(ratingAverage: Double, ratingCount: Int) = inflate(context, R.layout.view_three_column_rating, null).apply {
        findViewById<RatingView>(R.id.three_column_rating_stars)?.let {
            it.updateStars(ratingAverage, false)
        }
        findViewById<TextView>(R.id.three_column_rating_count)?.let {
            it.text = TextBuilder.from(it.context)
                    .append(ratingCount.toString())
                    .build()
        }
    }

    /**
     * Shows the first column in the width of the first two columns and hides the second column.
     */
    fun showFirstColumnWide() {
        // Resetting first undoes an earlier hideThirdColumn or wide layout, so this always starts
        // from three visible columns with weight 1 on the first two.
        resetColumns()
        (firstColumn.layoutParams as ConstraintLayout.LayoutParams).apply {
            // The first column then takes the share the second column gave up; if the third column
            // keeps a layout weight of 1, the first column spans two thirds of the width.
            horizontalWeight = 2F
            // Assigning layoutParams back makes the view request a new layout; changing the weight
            // in place would not.
            firstColumn.layoutParams = this
        }
        secondColumn.visibility = View.GONE
    }

    /**
     * Resets all columns and hides the third column.
     */
    fun hideThirdColumn() {
        // Resetting first restores the first column's normal weight and shows the second column,
        // in case showFirstColumnWide ran before.
        resetColumns()
        thirdColumn.visibility = View.GONE
    }

    /**
     * Makes all columns and column dividers visible and resets the weights of the first two columns.
     */
    fun resetColumns() {
        // Touches only the column frames and the two column dividers; the top and bottom dividers,
        // the stored content and the column types stay as they are.
        firstColumn.visibility = View.VISIBLE
        firstColumnDivider.visibility = View.VISIBLE
        secondColumn.visibility = View.VISIBLE
        secondColumnDivider.visibility = View.VISIBLE
        thirdColumn.visibility = View.VISIBLE
        (firstColumn.layoutParams as ConstraintLayout.LayoutParams).apply {
            horizontalWeight = 1F
            firstColumn.layoutParams = this
        }
        (secondColumn.layoutParams as ConstraintLayout.LayoutParams).apply {
            horizontalWeight = 1F
            secondColumn.layoutParams = this
        }
    }
}
