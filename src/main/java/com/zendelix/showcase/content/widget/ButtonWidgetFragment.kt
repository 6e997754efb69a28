/*
 * Shows a page widget with an optional header title, HTML body text and one button, all copied
 * from a PageWidgetButtonItem into the fragment arguments by newInstance and read back in
 * onCreateView. A tap first asks IntentFactory for an intent for the button URL and starts it;
 * when none is returned, the URL is opened in a WebViewFragment through the navigation delegate
 * instead.
 */
package com.zendelix.showcase.content.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zendelix.framework.views.ViewBinder
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewFragment

import com.zendelix.showcase.R

class ButtonWidgetFragment : BaseFragment() {

    companion object Factory {
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {

            // Only plain strings go into the bundle, so the widget can be rebuilt from its
            // arguments alone.
            val args = Bundle()
            args.putString("header_title", pageWidgetButtonItem.title)
            args.putString("text", pageWidgetButtonItem.htmlText)
            args.putString("button_text", pageWidgetButtonItem.buttonText)
            args.putString("button_url", pageWidgetButtonItem.buttonUrl)

            return ButtonWidgetFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val layout =
                ViewBinder.inflate(R.layout.fragment_button_widget, inflater, container)

        arguments?.let {
            val title = it.getString("header_title")
            // The header keeps its layout visibility unless a title is present; only then is it
            // filled and made visible.
            title?.let {
                val headerTextView = layout.findView<TextView>(R.id.button_fragment_title)
                headerTextView.text = it
                headerTextView.visibility = View.VISIBLE
            }
        }

        val text = layout.findView<TextView>(R.id.button_fragment_text)
        TextViewUtils.setHtmlText(text, arguments?.getString("text"))

        val button = layout.findView<StandardButton>(R.id.button_fragment_button)
        val buttonText = arguments?.getString("button_text")
        val buttonUrl = arguments?.getString("button_url")
        button.text = buttonText
        button.setOnClickListener {
            // When no intent comes back and the URL is null, the tap does nothing.
            IntentFactory
                    .createUrlIntent(context, buttonUrl)
                    ?.let { intent -> startActivity(intent) }
                    ?:
                    // no intent for the url: open it in a web view
                    buttonUrl?.let { url ->
                        navigationDelegate
                                .navigateTo(
                                    WebViewFragment.newInstance(
                                        url
                                    ), null
                                )
                    }
        }

        return layout.root
    }
}
