/*
 * Shows a website row for a detailed object only when the open-website action is available, and
 * forwards taps on it to the registered ActionListener. The view inflates its layout and starts
 * hidden, and bind reveals it and fills the link text. setListener may come before or after bind,
 * because the click lambda reads the listener only when tapped.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.OoiFormatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.DetailedOoiUtils
import com.zendelix.showcase.content.verbose.VerboseDetailAction
import com.zendelix.showcase.R

class OoiDetailedWebsiteView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedRenderer {

    private var websiteLink: TextView? = null
    private var listener: ActionListener? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.ooi_details_module_webseite, this)

        websiteLink = findViewById(R.id.ooi_detailed_webseite_link)

        // Starting as GONE means objects without the website action never show an empty row.
        @Suppress("LeakingThis")
        visibility = View.GONE
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: OoiFormatter, detailed: OoiDetailed) {
        // When the action is unavailable, bind leaves visibility as it is, so a row shown by an
        // earlier bind stays visible.
        if (VerboseDetailAction.OPEN_WEBSITE.isAvailable(context, detailed)) {
            visibility = View.VISIBLE

            websiteLink?.text = DetailedOoiUtils.getWebsiteText(detailed)
            // The listener is read at tap time, so taps do nothing while no listener is set.
            websiteLink?.setOnClickListener {
                listener?.onAction(VerboseDetailAction.OPEN_WEBSITE)
            }
        }
    }
}
