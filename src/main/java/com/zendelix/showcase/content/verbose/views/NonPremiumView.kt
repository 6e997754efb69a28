/*
 * Shows a purchase block for literature without the premium label. The layout is inflated hidden.
 * bind shows it for matching literature, filling in the ISBN and the price on the purchase button,
 * and hides it for any other object. A tap on the purchase button sends OPEN_SHOP_URL to the
 * listener set through setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.text.TextBuilder
import com.zendelix.showcase.R

class NonPremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedView {

    private var listener: ActionListener? = null

    private var purchaseButton: Button? = null
    private var isbnView: TextView? = null

    /**
     * Set in bind whenever matching literature is shown.
     */
    private var literature: Literature? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_non_premium, this)
        this.visibility = View.GONE

        purchaseButton = findViewById(R.id.description_button_purchase)
        isbnView = findViewById(R.id.text_ISBN)
    }

    override fun setListener(newListener: ActionListener) {
        this.listener = newListener
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        detailed: OoiDetailed
    ) {
        if (detailed is Literature && !detailed.hasLabel(Label.PREMIUM)) {
            // The click listener is attached only when the shop URL action is available. Otherwise
            // bind attaches none here.
            if (VerboseDetailAction.OPEN_SHOP_URL.isAvailable(context, detailed)) {
                purchaseButton?.setOnClickListener(::onPurchaseClicked)
            }
            this.visibility = View.VISIBLE

            literature = detailed
            // The ISBN text is written only when an ISBN exists. Without one, the text view keeps
            // its previous content.
            detailed.isbn?.let {
                isbnView?.text = TextBuilder.from(context, com.zendelix.showcase.R.string.isbn_label)
                    .append(it)
                    .build()
            }

            // The printed-book price label is followed by the price text, or by the generic buy
            // string when no price info is present.
            purchaseButton?.text = TextBuilder.from(context, com.zendelix.showcase.R.string.printed_book_price)
                .append(detailed.priceInfo?.priceText ?: context.getString(com.zendelix.showcase.R.string.buy))
                .build()
            return
        }

        // Reached for non-literature objects and for premium literature alike.
        this.visibility = View.GONE
    }

    private fun onPurchaseClicked(button: View) {
        listener?.onAction(VerboseDetailAction.OPEN_SHOP_URL)
    }
}
