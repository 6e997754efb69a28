/*
 * Shows a teaser card for a PageWidgetTeaserItem: an image, a title, HTML text, one action button
 * and an optional background color. create flattens the item into fragment arguments, and
 * onCreateView reads them back. onCreateView creates the button in code inside a theme picked from
 * the light-text flag and rewires ConstraintLayout constraints. With a background color, the image
 * goes below the content. In landscape with a color, image and content sit side by side, and the
 * align-right flag decides their order. A button click goes to openTeaserLink, which tries an
 * intent from IntentFactory first and falls back to an in-app web view.
 */
package com.zendelix.showcase.content.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.LayoutHelper
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewFragment
import com.zendelix.showcase.R

/**
 * Fragment displaying a teaser.
 */
class TeaserWidgetFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val vb: ViewBinder = ViewBinder.inflate(R.layout.fragment_teaser_widget, inflater, container)

        val teaserWidgetContainer: ConstraintLayout = vb.findView(R.id.teaser_widget_container)
        val teaserWidgetContent: LinearLayout = vb.findView(R.id.teaser_widget_content)
        val teaserWidgetTitle: TextView = vb.findView(R.id.teaser_widget_title)
        val teaserWidgetText: TextView = vb.findView(R.id.teaser_widget_text)

        // The image is optional; without one, no load is started and the ImageView keeps what the
        // layout gives it.
        val image = BundleUtils.getImage(arguments, ARGUMENT_IMAGE)
        val teaserWidgetImage: ImageView = vb.findView(R.id.teaser_widget_image)
        if (image != null) {
            OAGlide.with(this)
                .load(OAImage.builder(image).build())
                .into(teaserWidgetImage)
        }

        TextViewUtils.setText(teaserWidgetTitle, arguments?.getString(ARGUMENT_HEADER_TITLE))
        TextViewUtils.setText(teaserWidgetText, arguments?.getString(ARGUMENT_TEXT))

        // Gray button theme by default; the light-text flag switches the title and text to white
        // and the button to the white theme.
        var themeResource: Int = R.style.AppTheme_Base_Gray3FButton
        if (arguments?.getBoolean(ARGUMENT_TEXT_COLOR_LIGHT, false) == true) {
            val textColor = ContextCompat.getColor(
                requireContext(),
                com.zendelix.showcase.R.color.oa_white
            )
            teaserWidgetTitle.setTextColor(textColor)
            teaserWidgetText.setTextColor(textColor)
            themeResource = R.style.AppTheme_Base_WhiteButton
        }

        // The button is created in code, so its theme comes from wrapping the context. Its
        // attribute set is null, so only the theme styles it.
        val themedContext: Context = ContextThemeWrapper(requireContext(), themeResource)
        val teaserWidgetButton: StandardButton = StandardButton(themedContext, null).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                    .apply {
                        // 12dp margin on the left and right of the button, no vertical margin.
                        val horizontalMargin: Int =
                            DisplayUtils.dpToPx(requireContext(), 12.0f)
                        this.setMargins(horizontalMargin, 0, horizontalMargin, 0)
                    }
            // The URL is read once here and captured by the click listener, so later argument
            // changes do not affect it.
            val url: String? = arguments?.getString(ARGUMENT_BUTTON_URL)
            text = arguments?.getString(ARGUMENT_BUTTON_TEXT)
            setOnClickListener { v: View ->
                openTeaserLink(
                    this@TeaserWidgetFragment,
                    url,
                    v
                )
            }
        }
        teaserWidgetContent.addView(teaserWidgetButton)

        val teaserWidgetColor: String? = arguments?.getString(ARGUMENT_COLOR)
        val teaserWidgetImageLayoutParams =
            teaserWidgetImage.layoutParams as ConstraintLayout.LayoutParams
        // The color string is parsed by ColorUtils. The image is then constrained below the
        // content block, stacking them vertically.
        if (teaserWidgetColor != null) {
            teaserWidgetContainer.setBackgroundColor(ColorUtils.parseColor(teaserWidgetColor))
            teaserWidgetImageLayoutParams.topToBottom = R.id.teaser_widget_content
        }
        // Setting the params back is what makes the view pick up the changed constraints and lay
        // out again.
        teaserWidgetImage.layoutParams = teaserWidgetImageLayoutParams

        // Side-by-side layout applies only in landscape and only when a background color is set;
        // otherwise the vertical stacking stays.
        if (LayoutHelper.isLandscape(requireContext()) && teaserWidgetColor != null) {
            val teaserWidgetContentLayoutParams =
                teaserWidgetContent.layoutParams as ConstraintLayout.LayoutParams
            // A missing flag reads as false. Align right puts the content on the left and the
            // image on the right; otherwise the image comes first. Setting a value to -1 clears
            // the opposite constraint so the two do not conflict.
            if (arguments?.getBoolean(ARGUMENT_ALIGN_RIGHT) == true) {
                teaserWidgetContentLayoutParams.endToStart = R.id.teaser_widget_image
                teaserWidgetContentLayoutParams.endToEnd = -1
                teaserWidgetImageLayoutParams.startToEnd = R.id.teaser_widget_content
                teaserWidgetImageLayoutParams.startToStart = -1
            } else {
                teaserWidgetImageLayoutParams.endToStart = R.id.teaser_widget_content
                teaserWidgetImageLayoutParams.endToEnd = -1
                teaserWidgetContentLayoutParams.startToEnd = R.id.teaser_widget_image
                teaserWidgetContentLayoutParams.startToStart = -1
            }
            teaserWidgetImage.layoutParams = teaserWidgetImageLayoutParams
            teaserWidgetContent.layoutParams = teaserWidgetContentLayoutParams
        }

        return vb.root
    }

    companion object Factory {

        private const val ARGUMENT_IMAGE = "image"
        private const val ARGUMENT_HEADER_TITLE = "header_title"
        private const val ARGUMENT_TEXT = "text"
        private const val ARGUMENT_TEXT_COLOR_LIGHT = "text_color_light"
        private const val ARGUMENT_BUTTON_TEXT = "button_text"
        private const val ARGUMENT_BUTTON_URL = "button_url"
        private const val ARGUMENT_COLOR = "color"
        private const val ARGUMENT_ALIGN_RIGHT = "align_right"

        @JvmStatic
        fun create(teaserItem: PageWidgetTeaserItem): TeaserWidgetFragment {
            var args: Bundle = Bundle()
            args.putString(ARGUMENT_HEADER_TITLE, teaserItem.title)
            args.putString(ARGUMENT_TEXT, teaserItem.htmlText)
            args.putString(ARGUMENT_BUTTON_TEXT, teaserItem.buttonText)
            args.putString(ARGUMENT_BUTTON_URL, teaserItem.buttonUrl)
            args.putString(ARGUMENT_COLOR, teaserItem.backgroundColor)
            // BundleUtils.put returns the bundle to keep using, so the result replaces args.
            args = BundleUtils.put(args, ARGUMENT_IMAGE, teaserItem.image)
            args.putBoolean(ARGUMENT_TEXT_COLOR_LIGHT, teaserItem.isTextColorLight)
            args.putBoolean(
                ARGUMENT_ALIGN_RIGHT,
                PageWidgetTeaserItem.Appearance.RIGHT == teaserItem.appearance
            )

            return TeaserWidgetFragment().apply {
                arguments = args
            }
        }

        /**
         * If IntentFactory gives no intent and a URL exists, the URL opens in a WebViewFragment
         * through the navigation delegate. If both are null, the click does nothing.
         */
        private fun openTeaserLink(fragment: TeaserWidgetFragment, url: String?, v: View) {
            val intent: Intent? = IntentFactory.createUrlIntent(fragment.context, url)
            if (intent != null) {
                fragment.startActivity(intent)
            } else if (url != null) {
                fragment.navigationDelegate
                    .navigateTo(WebViewFragment.newInstance(url), null)
            }
        }
    }
}
