/*
 * A FrameLayout banner that builds its content in code and shows it only when the helper's
 * isSubscribed() returns true and the caller passes false to updateContent; otherwise it removes
 * its children and measures as zero size. The content is a vertical LinearLayout holding a text
 * line with a tinted icon and a full-width button. The button's click is forwarded through
 * onButtonClick to the listener's onMoreInfo. The expected order is construct, then setListener,
 * then updateContent whenever the inputs change.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendelix.framework.util.DisplayUtils
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.billing.ConnectivityHelper

import com.zendelix.showcase.R

open class ProBannerView : FrameLayout {
    private var subscriptionState: ConnectivityHelper? = null
    private var listener: ProBannerListener? = null

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    /**
     * With no children the banner reports 0x0, so a hidden banner takes no space in its parent;
     * otherwise normal FrameLayout measuring applies.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            setMeasuredDimension(0, 0)
        }
    }

    /**
     * The helper is created once per instance here, and attrs is ignored. On Android Q and later,
     * force dark is turned off so the system does not recolour the banner's fixed white and black
     * colours.
     */
    private fun initialize(context: Context, @Suppress("UNUSED_PARAMETER") attrs: AttributeSet? = null) {
        subscriptionState = ConnectivityHelper(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    fun updateContent(skuDetailsListForOwn: Boolean) {
        // A null helper or a false result from isSubscribed() hides the banner, as does a true
        // flag; each time the banner is shown, SNIPPET_LIST is tracked.
        if (subscriptionState?.isSubscribed() == true && !skuDetailsListForOwn) {
            AnalyticsTracker.track(AnalyticsTracker.AnalyticsEvent.SNIPPET_LIST)
            buildLayout()
        } else {
            removeAllViews()
        }
    }

    private fun buildLayout() {
        // This one dimension serves both as the container's start and end padding and as its top
        // and bottom margins.
        val verticalMargins = context.resources.getDimension(R.dimen.activity_vertical_margin).toInt()

        val linearLayout = LinearLayout(context).apply {
            background = context.getDrawable(R.drawable.pro_banner_image_background_small)
            gravity = Gravity.CENTER_HORIZONTAL
            orientation = LinearLayout.VERTICAL

            val top = DisplayUtils.dpToPx(context, 16f)
            val bottom = DisplayUtils.dpToPx(context, 14f)
            setPaddingRelative(verticalMargins, top, verticalMargins, bottom)
        }

        val height = DisplayUtils.dpToPx(context, 130f)
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height).apply {
            setMargins(0, verticalMargins, 0, verticalMargins)
        }

        val proText = TextView(context).apply {
            text = context.getString(com.zendelix.showcase.R.string.landingpage_pro_selectSubscription)
            setTextColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_white))
            compoundDrawablePadding = DisplayUtils.dpToPx(context, 5f)
            gravity = Gravity.CENTER_VERTICAL
            val drawable = context.getDrawable(R.drawable.ic_pro)
            // SRC_ATOP paints the icon solid white; if the drawable is null, the text is shown
            // without an icon.
            drawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            setPaddingRelative(0, 0, 0, DisplayUtils.dpToPx(context, 20f))
        }
        linearLayout.addView(proText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val standardButton = StandardButton(context).apply {
            text = context.getString(com.zendelix.showcase.R.string.button_label_moreinfo)
            setBackgroundColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.customer_colors__group_a))
            setTextColor(ContextCompat.getColor(context, com.zendelix.showcase.R.color.oa_black))
            setPadding(0, 0, 0, 0)
            setOnClickListener { onButtonClick() }
        }
        // The button fills the container's width at a fixed height of 40dp.
        linearLayout.addView(standardButton, LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(standardButton.context, 40f))

        addView(linearLayout, layoutParams)
    }

    /*
     * Property
     */
    fun setListener(listener: ProBannerListener) {
        this.listener = listener
    }

    /*
     * Actions
     */
    private fun onButtonClick() {
        // Does nothing if setListener was never called.
        listener?.onMoreInfo()
    }

    interface ProBannerListener {
        fun onMoreInfo()
    }
}
