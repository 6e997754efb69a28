/*
 * Shows a confirmation that the user has bought the displayed tour or literature, and logs paywall
 * or access analytics while deciding. initView inflates the layout, hides the module and gives the
 * checkmark an oval colored background. bind first checks connectivity: when offline it hides the
 * module and logs a paywall event. When online it reads the premium access flag. If the flag is
 * true it logs an access event, and for a tour or literature it sets the matching text and shows
 * the module. A false or missing flag leaves visibility unchanged.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AnalyticsTracker
import com.zendelix.showcase.billing.ConnectivityHelper
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.R

class PremiumUnlockedView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs),
        OoiDetailedView {

    /**
     * Nullable and assigned in initView, which the init block runs, so the safe calls in bind only
     * guard a missing id in the layout.
     */
    private var premiumTextView: TextView? = null

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_premium_unlocked, this)
        visibility = View.GONE
        premiumTextView =  findViewById(R.id.premium_unlocked_text_view)

        // The oval's intrinsic size is taken from the checkmark's max width and height, so the
        // colored circle follows the bounds set on that ImageView.
        val checkmarkView = findViewById<ImageView>(R.id.checkmark)
        val oval = ShapeDrawable(OvalShape())
        oval.intrinsicHeight = checkmarkView.maxHeight
        oval.intrinsicWidth = checkmarkView.maxWidth
        oval.paint.color = ContextCompat.getColor(context, com.zendelix.showcase.R.color.customer_colors__group_b)
        checkmarkView.background = oval
    }

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // When offline the access flag is never read, so no access event is logged and only the
        // paywall event is recorded.
        if (!ConnectivityHelper.isConnected(context)) {
            visibility = View.GONE
            AnalyticsTracker.trackPaywall(
                    detailed.type.mRawValue,
                    detailed.category?.id,
                    detailed.id,
                    detailed.title)
            return
        }

        // Any null along meta, premium or isUserAccess skips the whole block, the same as a false
        // flag.
        detailed.meta?.premium?.isUserAccess?.let { userAccess ->
            if (userAccess) {
                AnalyticsTracker.trackAccess(
                        detailed.type.mRawValue,
                        detailed.category?.id,
                        detailed.id,
                        detailed.title)

                // With access granted, objects other than Tour or Literature still log an access
                // event but get no text, and the module keeps its current visibility.
                if (detailed is Tour) {
                    premiumTextView?.setText(com.zendelix.showcase.R.string.payments_boughtThisTour)
                    visibility = View.VISIBLE
                } else if (detailed is Literature) {
                    premiumTextView?.setText(com.zendelix.showcase.R.string.payments_boughtThisLiterature)
                    visibility = View.VISIBLE
                }
            }
        }
    }

    override fun setListener(listener: ActionListener) {
        // do nothing
    }
}
