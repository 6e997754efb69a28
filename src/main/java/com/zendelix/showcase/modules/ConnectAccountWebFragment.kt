package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import com.zendelix.showcase.framework.BaseFragment

/**
 * The web page of an outside account's own flow that connects or disconnects it. Leaving the page
 * asks the connected accounts to refresh.
 */
class ConnectAccountWebFragment : BaseFragment() {

    /** The screen for the link of a connected accounts' button. */
    object UrlResolver {

        @JvmStatic
        fun resolve(url: String): ConnectAccountWebFragment {
            return ConnectAccountWebFragment().apply { arguments = bundleOf("url" to url) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return WebView(inflater.context).apply {
            // With a WebViewClient set, links the page follows load in this WebView rather than in
            // a browser.
            webViewClient = WebViewClient()
            // The URL argument is set only by UrlResolver; a fragment made another way fails here.
            loadUrl(requireArguments().getString("url")!!)
        }
    }

    override fun onDestroy() {
        // Sent on every destroy, including a recreation, so a listener under this key refreshes
        // then too.
        super.onDestroy()
        parentFragmentManager.setFragmentResult("connect_account_module_fragment_refresh_connected_accounts",
            bundleOf("refresh_connected_accounts" to true))
    }
}
