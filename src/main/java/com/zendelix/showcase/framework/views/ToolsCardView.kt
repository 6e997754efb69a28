/*
 * A pill-shaped CardView that holds one horizontal LinearLayout of action views, either text
 * labels or icons (an icon may have a caret beside it), with a 1dp divider between actions. Every
 * action view carries a String tag. Clicks resolve that tag into actionListener.onAction,
 * findActionView looks views up by it, and the insertion logic uses a non-null tag to tell actions
 * from dividers, which have none. Click listeners are attached only when the card is clickable at
 * the moment an action is added, and setClickable rewires every child afterwards. After an
 * appended text action, shrinkText repeatedly lowers text size and padding until the estimated
 * width fits.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.zendelix.framework.util.DisplayUtils
import com.zendelix.showcase.framework.geo.ViewUtils

import com.zendelix.showcase.R

/**
 * CardView that supports custom updatable text and icon actions.
 */
class ToolsCardView(
    context: Context,
    attrs: AttributeSet
) : CardView(context, attrs) {

    /**
     * Colour given to each new text action; it starts as oa_gray_divider in initialize and can be
     * changed by setActionTextColor.
     */
    @ColorInt
    private var textColor: Int = Color.TRANSPARENT
    /**
     * The card's only child, which holds all actions and dividers; it is assigned in initialize,
     * called from init.
     */
    private lateinit var linearLayoutContainer: LinearLayout

    init {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, @Suppress("UNUSED_PARAMETER") attrs: AttributeSet) {
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        textColor = ContextCompat.getColor(context, R.color.oa_gray_divider)

        linearLayoutContainer = LinearLayout(context).apply {
            // LayoutTransition animates actions and dividers as they are added or removed.
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        }
        addView(linearLayoutContainer, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setColor(@ColorInt color: Int) {
        setCardBackgroundColor(color)
    }

    /**
     * The stored colour also applies to text actions added later; existing TextViews are
     * recoloured, while icons and dividers are left unchanged.
     */
    fun setActionTextColor(@ColorInt color: Int) {
        this.textColor = color

        ViewUtils.children(linearLayoutContainer).forEach { child ->
            if (child is TextView) {
                child.setTextColor(textColor)
            }
        }
    }

    fun clear() {
        linearLayoutContainer.removeAllViews()
    }

    /**
     * position counts from the middle child of the current row, and dividers are included in that
     * count. Example with children [A, divider, B]: the middle index is (3-1)/2 = 1, so position 0
     * hits the divider and gives [A, divider, T, divider, B], while position 1 hits B and gives T,
     * divider, B in that order. An out-of-range or null position appends the action at the end.
     */
    fun addTextAction(text: String, tag: String, position: Int? = null) {
        val horizontalPadding = DisplayUtils.dpToPx(context, 10f)
        val verticalPadding = DisplayUtils.dpToPx(context, 8f)

        val textView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            this.tag = tag
            this.text = text
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            setTextColor(textColor)
            // Measuring without limits gives the text's natural width; for example, 100px plus
            // twice a 20px padding gives a minWidth of 140px.
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            minWidth = measuredWidth + horizontalPadding * 2
        }.also {
            ViewUtils.applyDefaultLayout(it)
            // The click setting is copied from the card, and a listener is attached only if the
            // card is clickable now.
            it.isClickable = isClickable
            if (it.isClickable) {
                it.setOnClickListener { view -> dispatchTextClick(view) }
            }
        }

        // A zero width with weight 1 makes text actions share the row's leftover width equally.
        val linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F).apply {
            gravity = Gravity.CENTER
        }

        // This is read before anything is inserted, so a divider is added only when another child
        // already exists.
        val hasChild = linearLayoutContainer.childCount > 0
        if (position != null) {
            var relativePosition = 0

            if (linearLayoutContainer.childCount > 1) {
                relativePosition = (linearLayoutContainer.childCount - 1) / 2
            }

            relativePosition += position

            if (relativePosition < 0 || relativePosition >= linearLayoutContainer.childCount) {
                if (hasChild) {
                    addDivider()
                    linearLayoutContainer.addView(textView, linearLayoutParams)
                } else {
                    linearLayoutContainer.addView(textView, linearLayoutParams)
                }
            } else {
                // At a divider index the divider goes in first and the text right after it; at an
                // action index the text goes in first and a divider right after it.
                val atAction = linearLayoutContainer.getChildAt(relativePosition).tag != null
                if (hasChild && !atAction) {
                    addDivider(relativePosition)
                    relativePosition += 1
                }

                linearLayoutContainer.addView(textView, relativePosition, linearLayoutParams)
                if (atAction) {
                    addDivider(relativePosition + 1)
                }
                // A positioned insert returns here, so it skips the padding reset and the text
                // shrinking below.
                return
            }
        } else {
            if (hasChild) {
                addDivider()
                linearLayoutContainer.addView(textView, linearLayoutParams)
            } else {
                linearLayoutContainer.addView(textView, linearLayoutParams)
            }
        }

        // shrinkText cuts the container's padding by 2px per step from its current value, so the
        // padding is reset to zero first.
        linearLayoutContainer.setPadding(0, 0, 0, 0)
        val screenWidth: Int = context.resources.displayMetrics.widthPixels
        // Width available for text: the screen width minus 56dp on each side minus four paddings.
        // For example, at density 2 with a 1080px screen, 1080 - 224 - 80 = 776px.
        val tabButtonWidth = screenWidth - DisplayUtils.dpToPx(context, 56f) * 2 - horizontalPadding * 4
        val paint = Paint().apply {
            typeface = Typeface.DEFAULT
            // The value 17 is in sp, the same as the size given to each TextView;
            // estimateTextWidth converts it to px before measuring.
            textSize = 17f
        }
        shrinkText(horizontalPadding, tabButtonWidth, paint)
    }

    /**
     * Returns the widest TextView's text bounds times the number of TextViews, plus 20 for each
     * TextView; for example, a widest text of 150px across 3 texts gives 450 + 60 = 510. As a side
     * effect, the paint's size is left at the last TextView's current size in sp, or 0 if there
     * are none. shrinkText relies on this for its 12f check.
     */
    private fun estimateTextWidth(textPaint: Paint): Int {
        val bounds = Rect()
        textPaint.textSize = DisplayUtils.spToPx(context, textPaint.textSize)
        var maxWidth = 0
        var lastTextSize = 0f
        var childCount = 0

        ViewUtils.children(linearLayoutContainer).forEach { child ->
            if (child is TextView) {
                childCount++
                textPaint.getTextBounds(child.text.toString(), 0, child.text.length, bounds)
                if (bounds.width() > maxWidth) {
                    maxWidth = bounds.width()
                }
                lastTextSize = DisplayUtils.pxToSp(context, child.textSize)
            }
        }

        textPaint.textSize = lastTextSize

        val padding = childCount * 20
        return maxWidth * childCount + padding
    }

    /**
     * Each pass lowers every TextView by 1sp, trims the container's left and right padding by 2px
     * each, and gives the TextViews' inner sides a padding 4px smaller than in the previous pass.
     * It then recurses until the estimate fits or the paint size is at most 12.
     */
    private fun shrinkText(horizontalPadding: Int, tabButtonWidth: Int, paint: Paint) {
        // check if text is too long
        if (estimateTextWidth(paint) > tabButtonWidth && paint.textSize > 12f) {
            val paddingDecrease = 4
            val textSizeDecrease = -1f

            val newHorizontalPadding = horizontalPadding - paddingDecrease
            linearLayoutContainer.setPadding(
                (linearLayoutContainer.paddingLeft - paddingDecrease / 2),
                linearLayoutContainer.paddingTop,
                (linearLayoutContainer.paddingRight - paddingDecrease / 2),
                linearLayoutContainer.paddingBottom
            )
            paint.textSize += textSizeDecrease

            // count numbers only the TextViews, starting at 1; dividers and icons are skipped.
            var count = 1

            ViewUtils.children(linearLayoutContainer).forEach { child ->
                if (child is TextView) {
                    child.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToSp(context, child.textSize) + textSizeDecrease.toInt())
                    if (count == 1) {
                        // Text-View left
                        child.setPadding(child.paddingLeft, child.paddingTop, newHorizontalPadding, child.paddingBottom)
                    }
                    // childCount includes dividers; with n text actions and n-1 dividers,
                    // (2n-1+1)/2 = n, which picks the last text. For example, 3 texts and 2
                    // dividers give (5+1)/2 = 3.
                    if (count == (linearLayoutContainer.childCount + 1) / 2) {
                        // Text-View right
                        child.setPadding(newHorizontalPadding, child.paddingTop, child.paddingRight, child.paddingBottom)
                    } else if (count > 1) {
                        // Text-View middle
                        child.setPadding(newHorizontalPadding, child.paddingTop, newHorizontalPadding, child.paddingBottom)
                    }
                    count++
                }
            }

            shrinkText(newHorizontalPadding, tabButtonWidth, paint)
        }
    }

    /**
     * Uses the same middle-relative placement as addTextAction, with the icon weighted 2. An
     * optional caret with the same tag and weight 1 follows it. Icon actions are not shrunk.
     */
    fun addIconAction(@DrawableRes iconId: Int, tag: String, addDownArrow: Boolean = false, position: Int? = null) {
        val horizontalPadding = DisplayUtils.dpToPx(context, 8f)
        val verticalPadding = DisplayUtils.dpToPx(context, 4f)
        val imageView = ImageView(context).apply {
            this.tag = tag
            adjustViewBounds = true
            maxWidth = DisplayUtils.dpToPx(this.context, 44f)
            maxHeight = DisplayUtils.dpToPx(this.context, 40f)
            setImageResource(iconId)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With a caret, the icon's end padding is 0 so the icon and caret sit together.
            setPadding(horizontalPadding, verticalPadding, if (addDownArrow) 0 else horizontalPadding, verticalPadding)
        }.also {
            ViewUtils.applyDefaultLayout(it)
            it.isClickable = isClickable
        }

        val arrowImageView = if (addDownArrow) {
            ImageView(context).apply {
                this.tag = tag
                setImageResource(R.drawable.ic_caret_down)
                colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this.context, com.zendelix.showcase.R.color.oa_white), PorterDuff.Mode.SRC_IN)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, verticalPadding, horizontalPadding, verticalPadding)
            }
        } else {
            null
        }
        if (isClickable) {
            // A single shared listener means the icon and the caret report the same tag.
            val onClickListener = View.OnClickListener { view -> dispatchIconClick(view) }
            imageView.setOnClickListener(onClickListener)
            arrowImageView?.setOnClickListener(onClickListener)
        }

        val imageViewParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0F).apply {
            gravity = Gravity.CENTER
        }

        val linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F).apply {
            gravity = Gravity.CENTER
        }

        val hasChild = linearLayoutContainer.childCount > 0
        if (position != null) {
            var relativePosition = 0

            if (linearLayoutContainer.childCount > 1) {
                relativePosition = (linearLayoutContainer.childCount - 1) / 2
            }

            relativePosition += position

            if (relativePosition < 0 || relativePosition >= linearLayoutContainer.childCount) {
                if (hasChild) {
                    addDivider()
                    linearLayoutContainer.addView(imageView, imageViewParams)
                    arrowImageView?.let { linearLayoutContainer.addView(it, linearLayoutParams) }
                } else {
                    linearLayoutContainer.addView(imageView, imageViewParams)
                    arrowImageView?.let { linearLayoutContainer.addView(it, linearLayoutParams) }
                }
            } else {
                val atAction = linearLayoutContainer.getChildAt(relativePosition).tag != null
                if (hasChild && !atAction) {
                    addDivider(relativePosition)
                    relativePosition += 1
                }

                linearLayoutContainer.addView(imageView, relativePosition, imageViewParams)
                arrowImageView?.let { linearLayoutContainer.addView(it, relativePosition + 1, linearLayoutParams) }
                if (atAction) {
                    // When the action was inserted before an existing action, the divider goes
                    // after the caret if there is one, otherwise straight after the icon.
                    addDivider(relativePosition + if (arrowImageView != null) 2 else 1)
                }
            }
        } else {
            if (hasChild) {
                addDivider()
                linearLayoutContainer.addView(imageView, imageViewParams)
                arrowImageView?.let { linearLayoutContainer.addView(it, linearLayoutParams) }
            } else {
                linearLayoutContainer.addView(imageView, imageViewParams)
                arrowImageView?.let { linearLayoutContainer.addView(it, linearLayoutParams) }
            }
        }
    }

    /**
     * Because the icon and its caret share a tag, a lookup by that tag finds whichever of the two
     * comes first in the view tree.
     */
    fun findActionView(tag: String): View? {
        return linearLayoutContainer.findViewWithTag(tag)
    }

    /**
     * Dividers are given no tag; the insertion logic relies on this to distinguish them from
     * actions, and click dispatch ignores them.
     */
    private fun addDivider(position: Int? = null) {
        val divider = View(context).apply {
            setBackgroundResource(R.color.oa_gray_divider)
        }
        if (position != null) {
            val dividerWidthPx = DisplayUtils.dpToPx(context, 1f)
            linearLayoutContainer.addView(divider, position, FrameLayout.LayoutParams(dividerWidthPx, LinearLayout.LayoutParams.MATCH_PARENT))
        } else {
            val dividerWidthPx = DisplayUtils.dpToPx(context, 1f)
            linearLayoutContainer.addView(divider, FrameLayout.LayoutParams(dividerWidthPx, LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Every child, including dividers, gets a listener or has it removed; dispatchClick passes on
     * only String tags, so dividers never trigger onAction.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)

        linearLayoutContainer.isClickable = clickable
        ViewUtils.children(linearLayoutContainer).forEach { child ->
            if (clickable) {
                child.setOnClickListener { view -> dispatchClick(view) }
            } else {
                child.setOnClickListener(null)
            }
            child.isClickable = clickable
        }
    }

    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)
        // A radius of half the height gives fully rounded ends; for example, a height of 80px
        // gives a radius of 40px.
        radius = yNew / 2f
    }

    /**
     * Receives the tag of any clicked action; clicks are dropped while this is null.
     */
    var actionListener: ActionListener? = null

    private fun dispatchTextClick(view: View) {
        // Views whose tag is not a String are ignored.
        if (view.tag is String) {
            actionListener?.onAction(view.tag as String)
        }
    }

    private fun dispatchIconClick(view: View) {
        if (view.tag is String) {
            actionListener?.onAction(view.tag as String)
        }
    }

    private fun dispatchClick(view: View) {
        if (view.tag is String) {
            actionListener?.onAction(view.tag as String)
        }
    }

    interface ActionListener {
        fun onAction(tag: String)
    }
}
