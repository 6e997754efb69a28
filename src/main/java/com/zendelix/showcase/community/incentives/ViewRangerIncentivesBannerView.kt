/*
 * Shows a promotional banner built from a ViewRangerBanner. The view starts hidden, is revealed by
 * bindBanner when it gets a non-null banner, and hides again when it gets null. Binding colors the
 * title and text light or dark gray from the banner's textColorLight flag, and loads a font icon
 * tinted in that same color. The button appears only when the banner has both a URL and a label.
 * Clicks on the banner or its button reach the listener stored by setListener, and are dropped
 * when no listener is set.
 */
package com.zendelix.showcase.community.incentives

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.format.OoiFormatter
import com.zendelix.framework.util.IconStyle
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.R

class ViewRangerIncentivesBannerView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), ViewRangerBannerBindable {

    /**
     * These lateinit views are assigned in initViews, which runs from init, so they exist before
     * any bindBanner call.
     */
    private lateinit var iconView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var button: StandardButton
    private var listener: ViewRangerBannerListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val view: View =
            inflate(context, R.layout.view_my_page_viewranger_incentive_banner, this)
        iconView = view.findViewById(R.id.incentive_banner_icon)
        titleTextView = view.findViewById(R.id.incentive_banner_title)
        contentTextView = view.findViewById(R.id.incentive_banner_text)
        button = view.findViewById(R.id.incentive_banner_button)

        // Starting hidden means nothing shows until a non-null banner is bound.
        visibility = GONE
    }

    override fun bindBanner(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: OoiFormatter,
        banner: ViewRangerBanner?
    ) {
        if (banner == null) {
            visibility = GONE
            return
        }

        visibility = VISIBLE

        // textColorLight true selects oa_gray_e7, and any other value selects oa_gray_27; the
        // chosen color is reused for the icon tint.
        val textColor = ContextCompat.getColor(
            context, when (banner.textColorLight) {
                true -> R.color.oa_gray_e7
                else -> R.color.oa_gray_27
            }
        )
        titleTextView.text = banner.title
        contentTextView.text = banner.text
        titleTextView.setTextColor(textColor)
        contentTextView.setTextColor(textColor)

        val iconStyle =
            IconStyle.fromResources(resources)
        // The icon URL encodes the banner icon's name, the text color and the density suffix from
        // IconStyle, so the icon matches the text color and the screen.
        val iconUrl = OAX(context).platformData().iconFontIconUrl(
            IconFontIconQuery.builder()
                .name(banner.icon.name)
                .color(textColor)
                .densityString(iconStyle.suffix())
                .build()
        )

        OAGlide.with(this).load(iconUrl).into(iconView)

        // show the button only when it has both a link and a label
        if (!banner.buttonUrl.isNullOrEmpty() && !banner.buttonText.isNullOrBlank()) {
            button.visibility = VISIBLE
            button.text = banner.buttonText

            // One lambda serves both the whole banner and the button, so tapping either triggers
            // the same handler.
            val onClickListener = {it: View ->
                onButtonClicked(banner, this, it)
            }

            this.setOnClickListener(onClickListener)
            button.setOnClickListener(onClickListener)
        } else {
            button.visibility = GONE
            // Clearing the banner's own listener stops a tap from reusing a handler left by an
            // earlier bind that had a button.
            this.setOnClickListener(null)
        }

        // The background changes only when parseColor yields a color, otherwise the current
        // background stays.
        ColorUtils.parseColor(banner.bgColor)?.let {
            setBackgroundColor(it)
        }
    }

    private fun onButtonClicked(
        banner: ViewRangerBanner,
        incentivesBannerView: ViewRangerIncentivesBannerView,
        view: View
    ) {
        // Without a buttonUrl the click is ignored and the listener is not called.
        val url = banner.buttonUrl ?: return
        listener?.onUrlClicked(url)
    }

    override fun setListener(listener: ViewRangerBannerListener) {
        this.listener = listener
    }
}
