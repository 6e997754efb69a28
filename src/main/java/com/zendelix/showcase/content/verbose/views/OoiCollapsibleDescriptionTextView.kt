/*
 * Renders an OoiDetailed's short, long and tip texts as a description block, with a read-more
 * button that shows or hides the extra content. bind puts the bold short text into
 * textDescription, or the long text when there is no short one. It fills the other fields and
 * records every filled view in contentViews. setupReadMore then decides whether the button
 * appears, either at once or after layout by checking for ellipsized lines. A click runs through
 * onToggleClicked, which flips expanded, toggles every view in contentViews, re-anchors the button
 * and, on collapse, scrolls the enclosing NestedScrollView back.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.framework.utils.HtmlUtils
import com.zendelix.showcase.framework.setTextOrHideIfBlank
import com.zendelix.showcase.R

/**
 * Collapsible text view, displaying an Ooi's description
 */
class OoiCollapsibleDescriptionTextView(context: Context, private val attributes: AttributeSet) : ConstraintLayout(context, attributes), OoiDetailedRenderer {
    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView
    private lateinit var textAdditionalTitle: TextView
    private lateinit var textTip: TextView
    private lateinit var authorLayout: LinearLayout
    /**
     * Read-more toggle; applyCollapsedLayout and applyExpandedLayout swap its label, arrow icon
     * and top constraint.
     */
    private lateinit var btnReadMore:  Button

    private val contentViews = ArrayList<View>() // views toggled by the read-more button

    /**
     * Set by setupReadMore: true when long text or tip adds content beyond textDescription, which
     * shows the button whether or not the text is ellipsized; updateReadMoreButton reads it again
     * after layout.
     */
    private var collapsible = false
    /**
     * When true the button stays GONE whatever collapsible or ellipsizing say; set for social
     * groups and for tours with the PREMIUM label that the user cannot access.
     */
    private var hideReadMore = false
    private var listener: ActionListener? = null

    /**
     * Flipped on every click handled by onToggleClicked; its value before the flip picks collapse
     * (true) or expand (false).
     */
    var expanded = false

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        inflate(context, R.layout.view_description_text_full, this)


        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        textAdditionalTitle = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)
        authorLayout = findViewById(R.id.author_tip)
        btnReadMore = findViewById(R.id.description_button_expand)

        // In the layout editor the button and author block stay visible for preview; at runtime
        // they start hidden until bind decides.
        if (!isInEditMode) {
            btnReadMore.visibility = View.GONE
            authorLayout.visibility = View.GONE
        }

        // Reads android:maxLines from the XML attributes; without it the limit is
        // Integer.MAX_VALUE, so the post-layout ellipsis check can only find something when a
        // limit is set.
        val attrs = intArrayOf(android.R.attr.maxLines)
        val array = context.obtainStyledAttributes(attributes, attrs)
        val maxLines = array.getInt(0, Integer.MAX_VALUE)
        textDescription.maxLines = maxLines
        array.recycle()

        // The whole view starts hidden; bind shows it only when it finds content.
        visibility = View.GONE
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bind(oax: OAX?, requests: GlideRequests?, formatter: OoiFormatter?, detailed: OoiDetailed) {
        // Reset at the start of every bind so content from a previously bound object neither keeps
        // the view visible nor stays in the toggle list.
        visibility = View.GONE
        contentViews.clear()
        // Social groups get no read-more button; their long text is centred and they are put into
        // the expanded layout further down.
        var hideReadMore: Boolean = detailed.type == OoiType.SOCIAL_GROUP
        if (hideReadMore) {
            textLong.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

        if (detailed.type == OoiType.TOUR) {
            val tour = detailed as Tour

            val isPremiumAccess = tour.meta?.premium?.isUserAccess == true
            // For tours this replaces the social-group value: the button is hidden only when the
            // tour has the PREMIUM label and isUserAccess is not true, e.g. label present and
            // premium meta null gives true.
            hideReadMore = (tour.hasLabel(Label.PREMIUM) && !isPremiumAccess)
        }

        // Either we have short, long and author-tip:
        val shortOrNull = detailed.texts?.short?.let { "<b>$it</b>" }
        // Case one: a short text exists and is shown bold. The button is worthwhile when either
        // long or tip adds more, e.g. short plus a tip with a blank long is still collapsible.
        if (TextViewUtils.setTextOrHide(textDescription, shortOrNull?.let { HtmlUtils.fromHtml(it) })) {
            // if short and (long OR tip) are present we toggle between short and all
            val toggleReadMoreListener = createToggleListener()
            val isCollapsible = !detailed.texts?.long.isNullOrBlank() || !detailed.texts?.tip.isNullOrBlank()
            setupReadMore(toggleReadMoreListener, isCollapsible, hideReadMore = hideReadMore)
            textDescription.visibility = View.VISIBLE
            contentViews.add(textDescription)
        } else if (TextViewUtils.setTextOrHide(textDescription, detailed.texts?.long?.let { HtmlUtils.fromHtml(it) })) { // or only long and maybe a tip:
            val toggleReadMoreListener = createToggleListener()
            val isCollapsible = !detailed.texts?.tip.isNullOrBlank() // only collapsible when tip is available
            setupReadMore(toggleReadMoreListener, isCollapsible, hideReadMore = hideReadMore)
            textDescription.visibility = View.VISIBLE
            contentViews.add(textDescription)
        }

        // initially hide all fields all fields are only made visible on click. Show the field if there is content to show
        textShort.visibility = View.GONE
        textLong.visibility = View.GONE
        authorLayout.visibility = View.GONE

        // Each field that receives text joins contentViews, so the toggle flips it together with
        // textDescription.
        if (textShort.setTextOrHideIfBlank(shortOrNull)) {
            contentViews.add(textShort)
        }

        if (textLong.setTextOrHideIfBlank(detailed.texts?.long)) {
            contentViews.add(textLong)
        }
        if (textTip.setTextOrHideIfBlank(detailed.texts?.tip)) {
            // The tip is tracked through its container authorLayout, so the whole author block
            // toggles, not just the text.
            contentViews.add(authorLayout)
        }
        // Social groups start in the expanded layout at bind time: visibilities are flipped once,
        // the button reads collapse, and the returned height is unused.
        if (detailed.type == OoiType.SOCIAL_GROUP) {
            applyExpandedLayout(0)
        }
        if (contentViews.isNotEmpty()) {
            visibility = View.VISIBLE
        }
    }

    private fun setupReadMore(listener: View.OnClickListener, collapsible: Boolean, hideReadMore: Boolean) {
        this.collapsible = collapsible
        this.hideReadMore = hideReadMore
        btnReadMore.setOnClickListener(listener)
        updateReadMoreVisibility()
    }

    private fun updateReadMoreVisibility() {
        if ( hideReadMore ) {
            btnReadMore.visibility = View.GONE
        } else if (collapsible) {
            btnReadMore.visibility = View.VISIBLE
        } else {
            // Posting defers the check until textDescription has been laid out, so its Layout and
            // line counts exist.
            textDescription.post {
                OoiCollapsibleDescriptionTextView.updateReadMoreButton(this@OoiCollapsibleDescriptionTextView)
            }
        }
    }

    /**
     * The returned listener is installed on btnReadMore by setupReadMore and passes this view to
     * the companion onToggleClicked.
     */
    private fun createToggleListener(): View.OnClickListener {
        return View.OnClickListener { v -> onToggleClicked(this@OoiCollapsibleDescriptionTextView, v) }
    }

    /**
     * Collapses. It adds the current heights of all contentViews to startHeight, flips each one's
     * visibility and anchors the button 20dp below description_text with the expand label and a
     * down arrow. E.g. startHeight 0 and heights 120 and 300 return 420, which the caller scrolls
     * back by.
     */
    private fun applyCollapsedLayout(startHeight: Int): Int {
        var height = startHeight
        // Each height is read before that view's visibility flip, so it is the size from its
        // previous state.
        for (contentView in contentViews) {
            height += contentView.height
            contentView.visibility = if (contentView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        val constraints = ConstraintSet()
        // Cloning copies all current constraints so that applying the set changes only the
        // button's top connection.
        constraints.clone(this)
        constraints.connect(R.id.description_button_expand, ConstraintSet.TOP, R.id.description_text, ConstraintSet.BOTTOM, DisplayUtils.dpToPx(context, 20f))
        btnReadMore.text = context.resources.getString(com.zendelix.showcase.R.string.ExpandText)
        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_down_16dp, 0)
        constraints.applyTo(this)
        return height
    }

    /**
     * Same height sum and visibility flip as applyCollapsedLayout, but the button is anchored
     * below description_text_full and shows the collapse label with an up arrow.
     */
    private fun applyExpandedLayout(startHeight: Int): Int {
        var height = startHeight
        for (contentView in contentViews) {
            height += contentView.height
            contentView.visibility = if (contentView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        val constraints = ConstraintSet()
        constraints.clone(this)
        constraints.connect(R.id.description_button_expand, ConstraintSet.TOP, R.id.description_text_full, ConstraintSet.BOTTOM, DisplayUtils.dpToPx(context, 20f))
        btnReadMore.text = context.resources.getString(com.zendelix.showcase.R.string.CollapseText)
        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_up_16dp, 0)
        constraints.applyTo(this)
        return height
    }

    /**
     * Returns the nearest enclosing NestedScrollView, if any.
     */
    private fun findScrollParent(): NestedScrollView? {
        var parent = parent
        while (parent != null && parent !is NestedScrollView) {
            parent = parent.getParent()
        }
        // The loop ends either at a NestedScrollView or at null above the root; the as? cast turns
        // the latter into null.
        return parent as? NestedScrollView
    }

    companion object {
        private fun updateReadMoreButton(view: OoiCollapsibleDescriptionTextView) {
            // A null Layout means textDescription has not been laid out yet; the button then keeps
            // its current visibility.
            val layout = view.textDescription.layout ?: return
            val lineCount = layout.lineCount
            val max = view.textDescription.maxLines
            // Ellipsized if there are more lines than maxLines or any line reports hidden
            // characters, e.g. maxLines 3 and three lines whose last ends in an ellipsis still
            // counts.
            var ellipsized = lineCount > max
            if (lineCount > 0) {
                for (i in 0 until lineCount) {
                    if (layout.getEllipsisCount(i) > 0) {
                        ellipsized = true
                        break
                    }
                }
            }

            // hideReadMore overrides both the ellipsis result and collapsible.
            val shouldDisplay = (ellipsized || view.collapsible) && !view.hideReadMore
            view.btnReadMore.visibility = if (shouldDisplay) View.VISIBLE else View.GONE
        }

        /**
         * Runs only while an ActionListener is set; the listener gates the toggle here but is not
         * invoked.
         */
        private fun onToggleClicked(view: OoiCollapsibleDescriptionTextView, clickedView: View?) {
            val listener = view.listener
            if (listener != null) {
                var intHeight = 0
                val wasExpanded = view.expanded
                view.expanded = !view.expanded
                // The state before the flip chooses the direction: previously expanded means
                // collapse.
                intHeight = if (wasExpanded) view.applyCollapsedLayout(intHeight) else view.applyExpandedLayout(intHeight)
                // Only collapsing scrolls: the outer NestedScrollView moves up by the summed
                // height, e.g. 420 px gives scrollBy(0, -420).
                val theParent = if (wasExpanded) view.findScrollParent() else null
                if (theParent != null) {
                    theParent.scrollBy(0, -intHeight)
                }
            }
        }
    }
}
